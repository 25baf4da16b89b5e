package com.fenvimex.util;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.StatFs;

import com.fenvimex.platform.JLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Static helpers for files on external storage; an instance is a broadcast receiver that reports
 * unmounts to the native side through SetMounted.
 */
public final class ExternalStorageManager extends BroadcastReceiver
{
	/**
	 * initiallyWriteable holds the result of the first CheckExternalStorageStateWriteable call
	 * only; later calls never change it.
	 */
	private static boolean initiallyWriteableNotYetSet = true;
	private static boolean initiallyWriteable = false;	
	private static File mCurrentScreenShot = null;	
	
	public static File GetCurrentScreenShot()
	{
		return mCurrentScreenShot;
	}
	
	/**
	 * Stores simple state of the external storage
	 * @return true if mounted and writable, otherwise false
	 */
	public static boolean CheckExternalStorageStateWriteable()
	{
		boolean mExternalStorageAvailable=false;
		boolean mExternalStorageWriteable=false;

		String state = Environment.getExternalStorageState();

	    if (Environment.MEDIA_MOUNTED.equals(state))
	    {
	        // We can read and write the media presumably
	    	mExternalStorageAvailable=true;
	        mExternalStorageWriteable=true;
	    }
	    else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
	    {
	        // We can only read the media
	    	mExternalStorageAvailable=true;
	        mExternalStorageWriteable=false;
	    }
	    else
	    {
	        // Something else is wrong. It may be one of many other states, but all we need to know is we can neither read nor write
	    	mExternalStorageAvailable=false;
	    	mExternalStorageWriteable=false;
	    }

	    // One-time latch: only the first call records the initial state.
	    if(initiallyWriteableNotYetSet)
	    {
	    	initiallyWriteable = mExternalStorageAvailable && mExternalStorageWriteable;
	    	initiallyWriteableNotYetSet = false;
	    }
	    return (mExternalStorageAvailable && mExternalStorageWriteable);
	}
	
	/**
	 * Returns the number of bytes free in the external storage.
	 * @return free space in bytes
	 */
	public static long GetFreeSpace()
	{
	    StatFs stats = new StatFs(Environment.getExternalStorageDirectory().getPath());
	    long sizeLong = 0;
	    sizeLong = (long) stats.getAvailableBlocks() * stats.getBlockSize();
	    JLogger.e("NBL", "External size available: " + sizeLong + " bytes, blocks: "+stats.getAvailableBlocks()+", block size: "+stats.getBlockSize());
	    
	    // The product is computed in long, so a large volume is reported in full. For example,
	    // 1,000,000 blocks of 4096 bytes is 4,096,000,000 bytes.
	    return sizeLong;
	}

	/**
	 * Writes a screenshot to the folder <strDirectory> below the external storage root
	 * @param context activity used for the media scan
	 * @param strDirectory path below the external storage root
	 * @param data data to write
	 */
	public static boolean WritePublicFile(Activity context, String strDirectory, byte[] data)
	{
		boolean bResult=false;
		if (!CheckExternalStorageStateWriteable())
		{
			JLogger.i("NBL", "SD storage is not available or not writable");
			return bResult;
		}

		File dir = Environment.getExternalStorageDirectory();
		File cDirectory = new File(dir, strDirectory);
		JLogger.d("NBL", "directory=" + cDirectory.getAbsolutePath());
		// Picks the first free name from SamuraiEmpire1.PNG to SamuraiEmpire500.PNG. If all 500
		// exist, it returns false without writing.
		File file = new File(cDirectory, "SamuraiEmpire1.PNG");
		int nCount = 1;
		while (file.exists())
		{
			if (++nCount > 500) return bResult;
			file = new File(cDirectory, "SamuraiEmpire" + nCount + ".PNG");
		}
		JLogger.i("NBL", "Saving screenshot to " + file.getAbsolutePath());
		try
		{
			// The mkdirs result is not checked; a missing directory surfaces as an IOException
			// from the next two calls.
			cDirectory.mkdirs();
			file.createNewFile();

			OutputStream os = new FileOutputStream(file);
			try
			{
				os.write(data);
			}
			finally
			{
				os.close();
			}

			JLogger.i("NBL", file.getName() + " was saved successfully");
			// The scan starts only after the stream is closed, so the scanner sees the complete
			// file.
			FenvimexMediaScanner.ScanFile(file.getAbsolutePath(), null, context);
			// Updated only after a successful write.
			mCurrentScreenShot = file;
			bResult=true;
		}
		catch (IOException e)
		{
			JLogger.w("NBL", "Error writing " + file, e);
		}
		return bResult;
	}

	
	/**
	 * Checks if a path has already been created on the external storage volume and returns it's absolute path.
	 * If not, optionally create it by specifying the last bCreate param as true.
	 * @param szPathName path below /Android/data/com.fenvimex.samuraiempire/
	 * @param bCreate if true, creates the directory when it does not exist
	 * @return path as absolute string
	 */
	public static String CheckCreateDirectory(String szPathName, boolean bCreate)
	{		
		String szResult = null;
		if (!CheckExternalStorageStateWriteable())
		{
			JLogger.e("NBL", "SD storage not writable");
			return szResult;
		}
		
		File dirSDRoot = Environment.getExternalStorageDirectory();
			
		// szPathName is appended below the fixed app folder; an empty name yields that folder
		// itself.
		String strPathName="/Android/data/com.fenvimex.samuraiempire/"+szPathName;
				
		if(bCreate)
		{
			// Creates one level at a time and returns null at the first mkdir that fails.
			String[] szPaths = strPathName.split("/");

			File dirCreate = dirSDRoot;
			for (int nCnt = 0; (szPaths.length > nCnt); nCnt++)
			{				
				dirCreate = new File(dirCreate, szPaths[nCnt]);
				if (!dirCreate.exists())
				{
					if (!dirCreate.mkdir())
					{
						JLogger.d("NBL", "unable to create path:" + dirCreate.getAbsolutePath());
						return szResult;
					}
				}
			}
			return dirCreate.getAbsolutePath();
		}
		else
		{
			// Without bCreate, the path is returned whether or not it exists.
			File dirLookedUp = new File(dirSDRoot, strPathName);
			szResult = dirLookedUp.getAbsolutePath();
			return szResult;
		}
	}

    /** Recursively delete a directory, and the files in it */
    public static boolean DeleteDirectory(File cDir)
    {
    	boolean bResult=true;
	    // A plain file is deleted directly.
	    if (cDir.isFile())
	    {
	    	JLogger.d("NBL","Failed to delete file at start:"+cDir.getAbsolutePath());
	    	bResult = cDir.delete();
	    	return bResult;
	    }
	    
	    // listFiles returns null for a missing or unreadable path, which gives false.
	    File [] filelist = cDir.listFiles();
	    if (filelist==null)
	    {	    	
		   JLogger.d("NBL","failed to get file list");
		   bResult=false;
		   return bResult;
	    }
	    // Only the contents are deleted, subdirectories included; cDir itself is kept. Failures do
	    // not stop the loop but make the result false.
	    for (int nCnt = 0; filelist.length > nCnt; nCnt++)
	    {	
	    	if (filelist[nCnt].isDirectory())
	    	{
				if(!DeleteDirectory(filelist[nCnt]) || !filelist[nCnt].delete())
				{
					JLogger.d("NBL","Failed to delete directory:"+filelist[nCnt].getAbsolutePath());
					bResult=false;
				}
	    	}
	    	else
	    	{
	    		if(!filelist[nCnt].delete())
		    	{
		    		JLogger.d("NBL","Failed to delete file:"+filelist[nCnt].getAbsolutePath());
		    		bResult=false;
		    	}
	    	}      
	    }
	    return bResult;
    }

	/**
	 * Delete a file, or the contents of a directory, at the given path
	 * @param strFilename full path to file
	 */
    public static boolean DeletePublicFile(String strFilename)
    {    	
	    // For a directory, only its contents are removed.
	    return DeleteDirectory(new File(strFilename));    	    
    }
    
    /**
     * Get external file last modified time
     * @return Java time value or -1 if file does not exist
     */
    public static long GetFileModifiedTimeExternal(String szFilename)
    {
    	long lTime = -1;
    	// Also returns -1 when external storage is not writable.
    	String szExternalPath = CheckCreateDirectory("",false);
    	if(szExternalPath != null)
    	{    	
			File pFile = new File(szExternalPath,szFilename);
			if(pFile.exists())
			{
				lTime = pFile.lastModified();
				JLogger.e("NBL","ExternalStorageManager.GetFileModifiedTimeExternal > "+pFile.getAbsolutePath()+" = "+lTime);
			}
    	}
    	
    	return lTime;
    }	
    
    /**
	 * Performs a file rename from the source to destination path anywhere in any accessible file system within the same mount point
	 * @param szFromPath full path to the source file
	 * @param szToPath full path to the target file
	 * @return true on success
	 */	
	public static boolean RenameFile(String szFromPath, String szToPath)
	{
		File cFrom = new File(szFromPath);
		File cTo = new File(szToPath);
		// renameTo does not move across mount points; it returns false there.
		return cFrom.renameTo(cTo);
	}

	/**
	 * Copies the source file to the destination target, any flags for overwrite or silent overwrite needs to be done before calling this function.
	 * @param szFromPath full path to the source file
	 * @param szToPath full path to the target destination path
	 * @return true on success
	 */	
	public static boolean CopyFile(String szFromPath, String szToPath)
	{
		InputStream in = null;
		OutputStream out = null;
		boolean bRet=true;
		
		try 
		{
			in = new FileInputStream(new File(szFromPath));
			out = new FileOutputStream(new File(szToPath));
	
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) > 0) out.write(buf, 0, len);
		}
		catch(Exception jE)
		{			
			bRet=false;
		}
		finally
		{
			// Any exception while copying or closing gives false; the target may then hold a
			// partial copy.
			try
			{
				in.close();
				out.close();
			}
			catch(Exception jE2)
			{
				bRet=false;
			}
		}
		return bRet;
	}
	
	public ExternalStorageManager() { }
	
	public void register(Context context)
	{
		if (context != null)
		{
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
			intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
			// Media broadcasts carry a file: URI, so the filter needs this scheme to match them.
			intentFilter.addDataScheme("file");
			context.registerReceiver(this, intentFilter);

			// The current state is pushed to native code only if storage was writable at the first
			// check.
			if(initiallyWriteable)
			{
				SetMounted(CheckExternalStorageStateWriteable());
			}
		}
	}
	public void unregister(Context context)
	{
		if (context != null)
		{
			context.unregisterReceiver(this);
		}
	}
	@Override
	public void onReceive(Context context, Intent intent)	
	{
		String action = intent.getAction();
		// Only unmounts are reported; a mount broadcast is received but ignored.
		if (Intent.ACTION_MEDIA_UNMOUNTED.equals(action))
		{
			SetMounted(false);
		}
	}

	public static native void SetMounted(boolean bMounted);
}
