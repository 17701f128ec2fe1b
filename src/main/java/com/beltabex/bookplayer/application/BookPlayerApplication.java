/*
 * Application entry point that starts ACRA crash reporting in onCreate, after the base setup,
 * using the settings given in the ReportsCrashes annotation.
 */
package com.beltabex.bookplayer.application;

import android.app.Application;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(formKey = "",
        formUri = "http://crashreports.example/error_report.php")
public class BookPlayerApplication extends Application
{
    @Override
    public void onCreate()
    {
        super.onCreate();
        // The following line triggers the initialization of ACRA
        ACRA.init(this);
    }
}
