package com.fenvimex.samuraiempire.util;

import android.app.Application;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(formKey = "YOUR_ACRA_FORM_KEY")
public class AcraApplication extends Application {

	@Override
	public void onCreate() {
		// The following line triggers the initialization of ACRA
		ACRA.init(this);
		// Runs after ACRA.init, so failures from here on reach the crash reporter.
		super.onCreate();
	}
}
