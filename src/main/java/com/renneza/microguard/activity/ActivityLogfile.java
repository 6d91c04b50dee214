/*
 * Lists every log event of one day, chosen by the report_date extra in yyyyMMdd form, by reusing
 * the console's log adapter without its ten-row cap. A missing, empty or unparseable date shows an
 * error toast and closes the screen.
 */
package com.renneza.microguard.activity;

import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renneza.microguard.BaseActivity;
import com.renneza.microguard.R;
import com.renneza.microguard.utility.Statistics;
import com.renneza.microguard.utility.Utility;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class ActivityLogfile extends BaseActivity {

    //Setups

    private void setupRecyclerView(Statistics.Statistic statistic) {
        RecyclerView recyclerView = findViewById(R.id.mRecyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setHasFixedSize(true);

        // Passing false turns off the ten-row cap that the console applies.
        ActivityConsole.LogfileAdapter logfileAdapter = new ActivityConsole.LogfileAdapter(this, statistic.logfile, false);
        recyclerView.setAdapter(logfileAdapter);
    }

    //After create Activity

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recyclerview);
        applyInsetsWithInitialPadding(findViewById(android.R.id.content));

        try {
            String reportDate = getIntent().getStringExtra("report_date");
            // Thrown only to reach the shared catch below, so a missing date gets the same toast
            // and finish as a parse failure.
            if (reportDate == null || reportDate.isEmpty())
                throw new NullPointerException("missing information");
            Utility.ToolbarUtility.setup(this, getString(R.string.header_logs_all));

            Statistics.Statistic statistic = Statistics.get(this, new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).parse(reportDate));
            setupRecyclerView(statistic);
        } catch (Exception e) {
            com.renneza.module.myps.utils.Utility.ToastUtility.show(this, getString(R.string.error_occurred));
            finish();
        }
    }
}
