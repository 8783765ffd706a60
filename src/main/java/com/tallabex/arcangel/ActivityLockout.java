package com.tallabex.arcangel;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

public class ActivityLockout extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lockout);

        getSupportActionBar().hide();

        Button emailButton = (Button) findViewById(R.id.lockout_email_button);
        emailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String encodedBody = Base64.encodeToString(((ArcAngel) getApplication()).mGson.toJson(
                        ActivityAbout.DetailsFragment.getSettingsDetails(getApplicationContext(), ((ArcAngel) getApplication())).descendingMap()
                ).getBytes(), Base64.DEFAULT);

                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("message/rfc822");
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@vendor.example"});
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "ArcAngel Account Lockout Support - Android");
                emailIntent.putExtra(Intent.EXTRA_TEXT, "\n\n\n------Please do not edit the content below, it can be used to assist with your support request------\n" +
                        encodedBody +
                        "\n------Please do not edit the content above, it can be used to assist with your support request------\n"
                );
                startActivity(Intent.createChooser(emailIntent, "Send mail using..."));
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    // do nothing if the back button is pressed...
    @Override
    public void onBackPressed() {
    }
}
