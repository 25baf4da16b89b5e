/*
 * Parses an FAQ XML string into categories, each with a name and a list of question and answer
 * pairs, and keeps the result in one shared instance. parseXml looks for category elements inside
 * categories and hands the parser to a Category constructor. That constructor reads the name and
 * hands each qa element to a Qa constructor; each constructor consumes events up to its own
 * closing tag, so its caller resumes just after it. Escaped \n sequences in names, questions and
 * answers become real line breaks. Repeated parses append to the same list unless clear is called
 * first.
 */
package com.fenvimex.platform.api;

import android.util.Xml;

import com.fenvimex.platform.NPLog;

import java.io.IOException;
import java.io.StringReader;
import java.util.LinkedList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class FaqDocument {
    /**
     * Shared instance, created on the first getInstance; parsed categories live here between
     * calls.
     */
    private static FaqDocument sInstance = null;
    
    /**
     * Element names the parsers match exactly; other elements are walked past and ignored.
     */
    private static String FAQ_DOCUMENT_CATEGORIES_TAG       = "categories";
    private static String FAQ_DOCUMENT_CATEGORY_TAG         = "category";
    private static String FAQ_DOCUMENT_CATEGORY_NAME_TAG    = "catname";
    private static String FAQ_DOCUMENT_QA_TAG               = "qa";
    private static String FAQ_DOCUMENT_QUESTION_TAG         = "question";
    private static String FAQ_DOCUMENT_ANSWER_TAG           = "answer";

    private List<Category>  mCategories = null;
    /**
     * True only after parseXml reached the end of the document without throwing.
     */
    private boolean         mIsLoaded   = false;
        
    // Constructors
    private FaqDocument() {
        mCategories = new LinkedList<FaqDocument.Category>();
    }
    
    public static FaqDocument getInstance() {
        if (sInstance == null) {
            sInstance = new FaqDocument();
        }
        return sInstance;
    }
    
    /**
     * A document that parsed but held no category counts as not loaded.
     */
    public boolean isLoaded() {
        return mIsLoaded && mCategories.size() > 0;
    }
    
    /**
     * Swaps in a new list instead of emptying the old one, so a list already returned by
     * getCategories keeps its contents.
     */
    public void clear() {
        mCategories = new LinkedList<FaqDocument.Category>();
        mIsLoaded   = false;
    }
    
    /**
     * Throws XmlPullParserException for malformed XML or for a category outside categories;
     * mIsLoaded then stays false while categories read before the error stay in the list.
     * Categories are appended, so parsing twice without clear holds both sets.
     */
    public void parseXml(String xmlString) throws XmlPullParserException, IOException {
        mIsLoaded = false;
        
        XmlPullParser xmlPullParser = Xml.newPullParser();
        xmlPullParser.setInput(new StringReader(xmlString));

        boolean isInCategories = false;
        
        int eventType = xmlPullParser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
            case XmlPullParser.START_DOCUMENT:
                NPLog.d("Platform", "Start document");
                break;
                
            case XmlPullParser.END_DOCUMENT:
                NPLog.d("Platform", "End document");
                break;
                
            case XmlPullParser.START_TAG: {
                final String tagName = xmlPullParser.getName();
                NPLog.d("Platform", "Start tag " + tagName);
                
                if (FAQ_DOCUMENT_CATEGORIES_TAG.equals(tagName)) {
                    isInCategories = true;
                } else if (FAQ_DOCUMENT_CATEGORY_TAG.equals(tagName)) {
                    if (isInCategories) {
                        // The Category constructor advances the shared parser through the matching
                        // </category>, so that end tag never reaches this loop and the next()
                        // below moves past it.
                        Category category = new Category(xmlPullParser);
                        mCategories.add(category);
                    } else {
                        throw new XmlPullParserException("category should be in categories");
                    }
                }
                break;
            }
            
            case XmlPullParser.END_TAG: {
                final String tagName = xmlPullParser.getName();
                NPLog.d("Platform", "End tag " + tagName);
                
                if (FAQ_DOCUMENT_CATEGORIES_TAG.equals(tagName)) {
                    isInCategories = false;
                }
                
                break;
            }
            
            case XmlPullParser.TEXT:
                NPLog.d("Platform", "Text " + xmlPullParser.getText());
                break;
            }
            
            eventType = xmlPullParser.next();
        }
        
        mIsLoaded = true;
    }
    
    public List<Category> getCategories() {
        return mCategories;
    }
    
    /**
     * The regex matches a literal backslash followed by n, so text holding the characters
     * Line1\nLine2 becomes two lines, Line1 and Line2.
     */
    private String replaceLineFeed(String string)
    {
        return string.replaceAll("\\\\n", "\n");
    }

    // Inner Classes
    public class Category {
        /**
         * Gathers the text events between catname tags; stays empty if no catname appears.
         */
        private String  mName   = "";
        private List<Qa> mQas   = null;
        
        /**
         * Starts with next() because the parser sits on the category start tag; returns once
         * </category> is read or the document ends.
         */
        public Category(XmlPullParser xmlPullParser) throws XmlPullParserException, IOException {
            mQas = new LinkedList<Qa>();

            boolean isInCategoryName = false;
            
            int eventType = xmlPullParser.next();
            loop:
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                case XmlPullParser.START_TAG: {
                    final String tagName = xmlPullParser.getName();
                    NPLog.d("Platform", "Start tag " + tagName);
                    
                    if (FAQ_DOCUMENT_CATEGORY_NAME_TAG.equals(tagName)) {
                        isInCategoryName = true;
                        // Each catname start resets the name, so with several catname elements the
                        // last one wins.
                        mName = "";
                    } else if (FAQ_DOCUMENT_QA_TAG.equals(tagName)) {
                        // Qa consumes events through </qa>, so question and answer text never
                        // reaches this loop's TEXT case.
                        Qa qa = new Qa(xmlPullParser);
                        mQas.add(qa);
                    }
                    break;
                }
                
                case XmlPullParser.END_TAG: {
                    final String tagName = xmlPullParser.getName();
                    NPLog.d("Platform", "End tag " + tagName);
                    
                    if (FAQ_DOCUMENT_CATEGORY_NAME_TAG.equals(tagName)) {
                        isInCategoryName = false;
                        // Expanding only after the whole name is gathered also catches an escape
                        // split across two text events.
                        mName = replaceLineFeed(mName);
                    } else if (FAQ_DOCUMENT_CATEGORY_TAG.equals(tagName)) {
                        break loop;
                    }
                    
                    break;
                }
                
                case XmlPullParser.TEXT: {
                    final String text = xmlPullParser.getText();
                    NPLog.d("Platform", "Text " + text);
                    
                    if (isInCategoryName) {
                        // The parser may deliver one element's text in several events, and
                        // concatenating keeps the full name; text outside catname, such as
                        // whitespace between elements, is dropped.
                        mName += text;
                    }
                    
                    break;
                }
                }
                
                eventType = xmlPullParser.next();
            }
        }
        
        public String getName() {
            return mName;
        }
        
        public List<Qa> getQas() {
            return mQas;
        }
        
        // Inner class
        public class Qa {
            /**
             * Both stay empty when the matching element is absent.
             */
            private String  mQuestion   = "";
            private String  mAnswer     = "";
            
            /**
             * Like Category, begins at the event after <qa> and stops at </qa>; question and
             * answer may come in either order.
             */
            public Qa(XmlPullParser xmlPullParser) throws XmlPullParserException, IOException {
                boolean isInQuestion    = false;
                boolean isInAnswer      = false;

                int eventType = xmlPullParser.next();
                loop:
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    switch (eventType) {
                    case XmlPullParser.START_TAG: {
                        final String tagName = xmlPullParser.getName();
                        NPLog.d("Platform", "Start tag " + tagName);
                        
                        if (FAQ_DOCUMENT_QUESTION_TAG.equals(tagName)) {
                            isInQuestion    = true;
                            mQuestion       = "";
                        } else if (FAQ_DOCUMENT_ANSWER_TAG.equals(tagName)) {
                            isInAnswer  = true;
                            mAnswer     = "";
                        }
                        break;
                    }
                    
                    case XmlPullParser.END_TAG: {
                        final String tagName = xmlPullParser.getName();
                        NPLog.d("Platform", "End tag " + tagName);
                        
                        if (FAQ_DOCUMENT_QUESTION_TAG.equals(tagName)) {
                            isInQuestion    = false;
                            mQuestion       = replaceLineFeed(mQuestion);
                        } else if (FAQ_DOCUMENT_ANSWER_TAG.equals(tagName)) {
                            isInAnswer  = false;
                            mAnswer     = replaceLineFeed(mAnswer);
                        } else if (FAQ_DOCUMENT_QA_TAG.equals(tagName)) {
                            break loop;
                        }
                        
                        break;
                    }
                    
                    case XmlPullParser.TEXT: {
                        final String text = xmlPullParser.getText();
                        NPLog.d("Platform", "Text " + text);
                        
                        // Question is tested first, so text read while both flags are set, as with
                        // an answer element nested inside a question, goes to the question.
                        if (isInQuestion) {
                            mQuestion += text;
                        } else if (isInAnswer) {
                            mAnswer += text;
                        }
                        
                        break;
                    }
                    }
                    
                    eventType = xmlPullParser.next();
                }
            }
            
            public String getQuestion() {
                return mQuestion;
            }
            
            public String getAnswer() {
                return mAnswer;
            }
        }
    }
}
