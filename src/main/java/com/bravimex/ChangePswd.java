/*
 * Lets the user view and change the access-point name and password of the device at
 * GlobalVars.ipadd. On create and on refresh, GetData starts GetDeviceConfig, which POSTs to
 * /admin/values in the background and passes the page text to DeviceConfigRecieved on the UI
 * thread; that fills the name field and enables the change button. clickChangePswd validates only
 * the fields the user changed and starts SetDeviceNamePswd, which sends them to /config and
 * finishes the activity on success. The static GlobalVars.Loading flag is set during each request,
 * and both entry points refuse to start while it is true.
 */
package com.bravimex;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

public class ChangePswd extends AppCompatActivity {
    private EditText mSSIDView;
    private EditText mNewPswdView;
    private EditText mReNewPswdView;
    /**
     * Filled by DeviceConfigRecieved from the device page; oldSsid decides whether the name field
     * counts as changed.
     */
    public String oldSsid = "";
    public String oldPswd ="";
    public boolean valid = false;
    private Button btn_Change;

    /**
     * Set by clickChangePswd and read there to decide whether anything is sent.
     */
    private boolean changePswd = false;
    private boolean changeSSID = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_pswd);

        mSSIDView = findViewById(R.id.ssidView);
        mNewPswdView = findViewById(R.id.newPswd);
        mReNewPswdView = findViewById(R.id.reNewPswd);
        btn_Change = findViewById(R.id.btn_PswdChange);
        // Stays disabled until DeviceConfigRecieved has loaded oldSsid, so no change is submitted
        // before the current name is known.
        btn_Change.setEnabled(false);
        GetData();

    }

    void ShowMessage(String message)
    {
        Toast.makeText(getApplicationContext(),message,Toast.LENGTH_SHORT).show();
    }

    public void GetData()
    {
        // Loading is a static flag shared by both background tasks, so only one request is started
        // at a time from this screen.
        if(GlobalVars.Loading)
        {
            ShowMessage("Working...");
            return;
        }
        valid = false;
        btn_Change.setEnabled(false);
        new GetDeviceConfig().execute();
    }


    /**
     * Returns an empty string when the name is acceptable, otherwise the first failing message;
     * for example "home" (4 letters) gives "Atleast 6 Letter Name".
     */
    private String ValidateSSID()
    {
        if(mSSIDView.getText().toString().equals(""))
            return "Name Cannot be Empty";
        if(mSSIDView.getText().toString().length()<6)
            return "Atleast 6 Letter Name";
        return "";
    }
    /**
     * Checks run in order and the first failure wins; for example "abc" typed in both fields
     * passes the match check but fails the 8-character minimum.
     */
    private String ValidatePswd()
    {
        if(mNewPswdView.getText().toString().equals(""))
            return "Enter Password";
        if(mReNewPswdView.getText().toString().equals(""))
            return "Please Re-Enter Password";
        if(!mNewPswdView.getText().toString().equals(mReNewPswdView.getText().toString()))
            return "Password Not Matched";
        if(mNewPswdView.getText().toString().length()<8)
            return "Password Too Short";
        return "";
    }

    public void clickChangePswd(View v)
    {
        if(GlobalVars.Loading)
        {
            ShowMessage("Working...");
            return;
        }
        mNewPswdView.setError(null);
        mReNewPswdView.setError(null);
        String ssid = "";
        String pswd = "";
        // The name is validated and sent only when it differs from the loaded value; otherwise
        // ssid stays empty.
        if(!mSSIDView.getText().toString().equals(oldSsid)) {
            String msg = ValidateSSID();
            if(!msg.isEmpty()){ShowMessage(msg);
                return;}
            ssid = mSSIDView.getText().toString();
            changeSSID =true;
            ShowMessage("ssid Change");
        }

        // Typing in either password field alone is enough to require full password validation.
        if(!mNewPswdView.getText().toString().equals("") || !mReNewPswdView.getText().toString().equals("") ) {
            // changeSSID is cleared while the password is validated and restored only if
            // validation passes, so an early return leaves it false.
            boolean ch = changeSSID;
            changeSSID = false;
            String msg = ValidatePswd();
            if(!msg.isEmpty()){ShowMessage(msg);
                return;}
            pswd = mNewPswdView.getText().toString();
            changePswd = true;
            changeSSID = ch;
        }
        if(changePswd || changeSSID)
        {
            ShowMessage("NewSSid: "+ssid+"    NewPswd: " + pswd);
            // Parameters are ssid then pswd; either may be empty, and SetDeviceNamePswd leaves
            // empty values out of the request.
            new SetDeviceNamePswd().execute(ssid,pswd);
            return;
        }
        ShowMessage("Nothing To Change");
    }
    public void clickRefresh(View v)
    {
        GetData();
    }

    public void DeviceConfigRecieved(String data)
    {
        String[] items;
        // Each chunk after the first split holds the text following one "input" occurrence in the
        // page.
        items = data.split("input");
        for (int i = 15; i < items.length; i++)//skip the leading input fields of the html form
        {
            // Both '|' and ';' act as separators, so item[0] is read as the field name and item[1]
            // as its value; for example the chunk "apssid;Net1|x" yields "apssid" and "Net1".
            String[] item = items[i].replace('|', ';').split(";");
            if(item.length > 1 ) {
                if (item[0].equals("apssid")) {
                    oldSsid = item[1];
                    mSSIDView.setText(item[1]);
                }
                if (item[0].equals("appassword"))
                    oldPswd = item[1];
            }
        }
        btn_Change.setEnabled(true);
    }

    public void ChangeSuccessful()
    {
        // Sets the shared close flag before this activity finishes.
        GlobalVars.CloseApp = true;
        finish();
    }


    /*
        Get Device Config
    * */
    private class GetDeviceConfig extends AsyncTask<String,Void,Void>
    {
        /**
         * Written on the background thread and read in the UI runnables; on an IOException the
         * exception text is appended after any text already read.
         */
        final StringBuilder responseOutput = new StringBuilder();
        @Override
        protected Void doInBackground(String... params)
        {
            // Cleared again after the try block on both the success and the failure path.
            GlobalVars.Loading= true;
            try {
                URL url = new URL("http://"+ GlobalVars.ipadd +"/admin/values");
                HttpURLConnection con = (HttpURLConnection) url.openConnection();

                con.setRequestMethod("POST");

                // Send post request
                con.setDoOutput(true);
                // The output stream is opened and closed without writing, so the POST carries an
                // empty body.
                DataOutputStream wr = new DataOutputStream(con.getOutputStream());
                wr.flush();
                wr.close();
                
                BufferedReader br = new BufferedReader(new InputStreamReader((con.getInputStream())));
                String output;
                while ((output = br.readLine()) != null) {
                    responseOutput.append(output);
                }
                br.close();

                // View updates must run on the UI thread, not in doInBackground.
                ChangePswd.this.runOnUiThread(new Runnable() {
                    public void run() {
                    DeviceConfigRecieved(responseOutput.toString());
                    }
                });

            } catch (MalformedURLException e) {
                e.printStackTrace();
            }catch (IOException e)
            {
                responseOutput.append(e.toString());
                e.printStackTrace();
                ChangePswd.this.runOnUiThread(new Runnable() {
                    public void run() {
                    ShowMessage(responseOutput.toString());
                    }
                });
            }

            GlobalVars.Loading = false;
                return null;
        }
    }



    /*
        SET Device Name and Pswd
    * */

    private class SetDeviceNamePswd extends AsyncTask<String,Void,Void>
    {
        @Override
        protected Void doInBackground(String... params)
        {
            GlobalVars.Loading = true;
            try {
                URL url = new URL("http://"+ GlobalVars.ipadd +"/config");
                HttpURLConnection con = (HttpURLConnection) url.openConnection();

                // form parameters
                String data = "";
                // A value is included only if it is longer than 5 characters, so the empty strings
                // passed for unchanged fields are dropped.
                if(params[0].length() >5)
                    data = URLEncoder.encode("apssid", "UTF-8") + "=" + URLEncoder.encode(params[0], "UTF-8");
                if(params[1].length()>5) {
                    // The separator is added only when the apssid pair is already present; for
                    // example with no name and password "secret123" the body is
                    // "appassword=secret123&apenable=true".
                    if(data.length()>5)
                        data += "&";
                    data += URLEncoder.encode("appassword", "UTF-8") + "=" + URLEncoder.encode(params[1], "UTF-8");
                }
                // apenable=true is sent with every request.
                data += "&" + URLEncoder.encode("apenable", "UTF-8")+ "=" + URLEncoder.encode("true", "UTF-8");
                con.setRequestMethod("GET");

                // add request header
                con.setRequestProperty("USER-AGENT", "Mozilla/5.0");
                con.setRequestProperty("ACCEPT-LANGUAGE", "en-US,en;0.5");

                // Send request body
                con.setDoOutput(true);
                DataOutputStream wr = new DataOutputStream(con.getOutputStream());
                wr.writeBytes(data);
                wr.flush();
                wr.close();

                // Reading the response code makes the request complete before the body is read.
                con.getResponseCode();

                BufferedReader br = new BufferedReader(new InputStreamReader((con.getInputStream())));
                String output="";
                StringBuilder responseStrBuilder = new StringBuilder();
                while ((output = br.readLine()) != null) {
                    responseStrBuilder.append(output);
                }
                br.close();

                // Reached only when sending the request and reading the reply throw no
                // IOException.
                ChangePswd.this.runOnUiThread(new Runnable() {
                    public void run() {
                        ChangeSuccessful();
                    }
                });

            } catch (MalformedURLException e) {
                e.printStackTrace();
            }catch (IOException e)
            {
                e.printStackTrace();
                ChangePswd.this.runOnUiThread(new Runnable() {
                    public void run() {
                        ShowMessage("Change Failed");
                    }
                });
            }

            GlobalVars.Loading = false;
            return null;
        }
    }
}
