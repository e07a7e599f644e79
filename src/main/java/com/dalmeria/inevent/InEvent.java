/*
 * Initializes ACRA crash reporting as soon as the application process starts, configured by the
 * ReportsCrashes annotation.
 */
package com.dalmeria.inevent;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(
        formKey = "",
        formUri = "http://crash-reports.example/acra.php"
)

public class InEvent extends android.app.Application {

    @Override
    public void onCreate() {
        super.onCreate();

        ACRA.init(this);
    }
}
