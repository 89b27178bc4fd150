/*
 * Presents a sign-in form, a sign-up form shown in the same screen when the server reports the
 * email as unknown, and a password-reset dialog. Each network request runs on a new background
 * thread, which reports its outcome to mHandler as a String in Message.obj. The handler shows
 * errors, swaps the two layouts, or stores the credentials and finishes. A successful sign-in
 * copies account fields from the JSON reply into static fields of MainActivity and returns result
 * code 101. Sign-up goes through ServerUtilities.register_account and then replays the sign-in
 * click so that the new account logs in.
 */
package garrovo.barapp.jukebox;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.Patterns;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class SignActivity extends Activity {
	EditText emailEdittext,passwordEdittext,retypepasswordEdittext,firstnameEdittext,LastnameEdittext;
	ImageButton signInButton;
	/**
	 * Assigned by the sign-in thread from GCMRegistrar and later passed to register_account by the
	 * sign-up thread.
	 */
	String regid;

	LinearLayout signinlayout,signuplayout;
	TextView errormessage;
	private ProgressDialog progressDialog;

/**
 * Stays 0 unless a login is confirmed in the handler's dialog, where it becomes 101; onDestroy
 * reports whatever value it holds.
 */
int resultCode = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sign);

		Typeface tf = Typeface.createFromAsset(getAssets(), "Roboto-Light.ttf");

		emailEdittext = (EditText) findViewById(R.id.emailEdittext);
		passwordEdittext = (EditText) findViewById(R.id.passwordEdittext);
		retypepasswordEdittext = (EditText) findViewById(R.id.retypepasswordEdittext);
		firstnameEdittext = (EditText) findViewById(R.id.firstnameEdittext);
		LastnameEdittext = (EditText) findViewById(R.id.LastnameEdittext);
		errormessage =  (TextView) findViewById(R.id.errormessage);


		emailEdittext.setTypeface(tf);
		passwordEdittext.setTypeface(tf);
		retypepasswordEdittext.setTypeface(tf);
		firstnameEdittext.setTypeface(tf);
		LastnameEdittext.setTypeface(tf);
		errormessage.setTypeface(tf);

		signinlayout = (LinearLayout) findViewById(R.id.signinlayout);
		signuplayout = (LinearLayout) findViewById(R.id.signuplayout);
		// The sign-up form starts hidden and is shown only by the "notregistered" message or
		// hidden again by back navigation.
		signuplayout.setVisibility(View.GONE);

		signInButton = (ImageButton) findViewById(R.id.signInButton);
		signInButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				errormessage.setText("");
				// A request is sent only when the email matches Patterns.EMAIL_ADDRESS and the
				// password has at least four characters.
				if (isEmailValid(emailEdittext.getText())&& passwordEdittext.getText().length() >=4){

					progressDialog = null; 
					// The background thread dismisses this dialog in each branch before it posts
					// its message.
					progressDialog = ProgressDialog.show(SignActivity.this, "Loading", "Please wait",true, false);
					progressDialog.setCancelable(true);
					progressDialog.setCanceledOnTouchOutside(false);
					new Thread(new Runnable() {

						@Override
						public void run() {

							HttpClient httpclient = new DefaultHttpClient();

							regid = GCMRegistrar.getRegistrationId(MainActivity.context);
							HttpPost httppost = new HttpPost("https://www.jukebox-backend.example/barapp/registered-users/reg-user-login.php");

							try {
								// Add your data
								List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
								nameValuePairs.add(new BasicNameValuePair("email",""+emailEdittext.getText()));
								nameValuePairs.add(new BasicNameValuePair("password",""+passwordEdittext.getText()));
								nameValuePairs.add(new BasicNameValuePair("token",regid));       
								nameValuePairs.add(new BasicNameValuePair("platform","android"));
								nameValuePairs.add(new BasicNameValuePair("appid", MainActivity.appid));

								httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

								// Execute HTTP Post Request
								HttpResponse response = httpclient.execute(httppost);

								String JsonResponse = EntityUtils.toString(response.getEntity());
							
								// The reply is read as follows: literal "false" means the email is
								// unknown, "wrong" means a bad password, and anything else is
								// parsed as JSON with account_id, firstname and lastname. A
								// non-JSON reply or a missing key throws and ends in the "error"
								// branch.
								if (JsonResponse.equalsIgnoreCase("false")){

									progressDialog.dismiss();

									Message msg = new Message();

									String textTochange = "notregistered";
									msg.obj = textTochange;

									// mHandler is created while the activity is constructed on the
									// UI thread, so handleMessage runs there and may touch views.
									mHandler.sendMessage(msg);

								} else if (JsonResponse.equalsIgnoreCase("wrong")){

									progressDialog.dismiss();


									Message msg = new Message();

									String textTochange = "wrongpassword";
									msg.obj = textTochange;

									mHandler.sendMessage(msg);
								} else {

									progressDialog.dismiss();

									JSONObject jsonObject  = new JSONObject(JsonResponse);

									// These static fields are read later by ServerUtilities when
									// it builds registration requests.
									MainActivity.userbarappid = jsonObject.getString("account_id");
									MainActivity.firstname = jsonObject.getString("firstname");
									MainActivity.lastname = jsonObject.getString("lastname");



									Message msg = new Message();

									String textTochange = "loggedin";
									msg.obj = textTochange;

									mHandler.sendMessage(msg);

								}


							} catch (Exception e) {
								e.printStackTrace();
								progressDialog.dismiss();

								Message msg = new Message();

								String textTochange = "error";
								msg.obj = textTochange;

								mHandler.sendMessage(msg);
							}

							
						}
					}).start();



				}else{

					// Both problems can be reported at once. For example, an invalid email with a
					// three-character password produces two sentences on separate lines.
					String errortext = "";

					if (!isEmailValid(emailEdittext.getText())){

						errortext = errortext + "The email you entered is not valid.";
					}

					if (passwordEdittext.getText().length() < 4){
						if (errortext.length() > 1)
							errortext = errortext + "\n";

						errortext = errortext + "The password you entered is too short.";
					}

					errormessage.setText(errortext);

				}

			}
		});


		ImageButton signUpButton = (ImageButton) findViewById(R.id.signUpButton);
		signUpButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				errormessage.setText("");

				boolean error = false;

				// Errors accumulate by appending to the text already in errormessage, so both the
				// mismatch and the short-name messages can appear.
				if (!retypepasswordEdittext.getText().toString().equals(passwordEdittext.getText().toString())){


					errormessage.setText("The passwords do not match.\n");
					error = true;
				}

				// Each name needs at least two characters: "Al" passes, "A" fails.
				if ((firstnameEdittext.getText().toString().length() < 2) || (LastnameEdittext.getText().toString().length() < 2 )){

					errormessage.setText(errormessage.getText() + "The name you entered is too short\n");
					error = true;
				}



				if (error == false){
					progressDialog = null; 
					progressDialog = ProgressDialog.show(SignActivity.this, "Loading", "Please wait",true, false);
					progressDialog.setCancelable(true);
					progressDialog.setCanceledOnTouchOutside(false);

					new Thread(new Runnable() {

						@Override
						public void run() {
							// register_account blocks through its attempts and sleeps and reports
							// neither success nor failure, so this thread posts
							// "successfullyregistered" once it returns.
							ServerUtilities.register_account(MainActivity.context ,emailEdittext.getText().toString(),
									firstnameEdittext.getText().toString(),
									LastnameEdittext.getText().toString(),
									passwordEdittext.getText().toString(), regid);

					progressDialog.dismiss();


					Message msg = new Message();

					String textTochange = "successfullyregistered";
					msg.obj = textTochange;

					mHandler.sendMessage(msg);

						}
					}).start();

				}

			}
		});

		TextView forgotpassword = (TextView) findViewById(R.id.forgotpassword);
		forgotpassword.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				AlertDialog.Builder alert;

				// Uses the Holo dialog theme and falls back to a default builder if building the
				// themed one throws.
				try {
					alert = new AlertDialog.Builder(
							new ContextThemeWrapper(SignActivity.this,
									android.R.style.Theme_Holo_Dialog_NoActionBar));
				} catch (Exception e1) {
					e1.printStackTrace();
					alert = new AlertDialog.Builder(SignActivity.this);
				}

				alert.setTitle("Enter your e-mail");

				// Set an EditText view to get user input 
				final EditText input = new EditText(SignActivity.this);
				input.setBackgroundResource(android.R.color.transparent);
				input.setTextColor(Color.WHITE);
				input.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS );
				alert.setView(input);
				// The sign-in email is copied in only when it is longer than four characters.
				if (emailEdittext.getText().length() > 4)
					input.setText(emailEdittext.getText());
				alert.setPositiveButton("ΟΚ", new DialogInterface.OnClickListener() {
					@SuppressLint("NewApi")
					public void onClick(DialogInterface dialog, int whichButton) {


						// Relaxes the UI thread's StrictMode policy on SDK versions above 9; the
						// request itself still runs on the new thread below.
						if (android.os.Build.VERSION.SDK_INT > 9) {
							StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
							StrictMode.setThreadPolicy(policy);
						}

						new Thread(new Runnable() {

							@Override
							public void run() {
						HttpClient httpclient = new DefaultHttpClient();

						// The email travels as an encoded query parameter; no form body is
						// attached.
						HttpPost httppost = new HttpPost("https://www.jukebox-backend.example/"
								+ "barapp/registered-users/reset-password.php?email="+Uri.encode(input.getText().toString()));


						try {

							List<NameValuePair> nameValuePairs = new ArrayList<
									NameValuePair>(2);

							// Execute HTTP Post Request
							HttpResponse response = httpclient.execute(httppost);

							// The server's reply text is shown verbatim, and the dialog is built
							// through runOnUiThread because it must be shown from the UI thread.
							final String con = EntityUtils.toString(response.getEntity());

							runOnUiThread(new Runnable() {

								@Override
								public void run() {
							AlertDialog.Builder builder;

							try {
								builder = new AlertDialog.Builder(
										new ContextThemeWrapper(SignActivity.this,
												android.R.style.Theme_Holo_Dialog_NoActionBar));
							} catch (Exception e) {
								builder = new AlertDialog.Builder(SignActivity.this);
							}

							builder.setMessage(con).setNeutralButton("OK", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {


								}
							});




							builder.show();
								}
							});

						} catch (Exception e) {
							e.printStackTrace();

							// Network failures reuse the handler's generic "error" message.
							Message msg = new Message();
							msg.obj = "error";
							mHandler.sendMessage(msg);
						}
							}
						}).start();






					}
				});
				alert.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int whichButton) {

					}
				});

				alert.show();




			}
		});
	}

	boolean isEmailValid(CharSequence email) {
		return android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	

	Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			// Dispatches on the status strings sent by the worker threads; unmatched strings are
			// ignored.
			String text = (String) msg.obj;

			if (text.equalsIgnoreCase("error")){
				errormessage.setText("Error 37 occured. Please try again.");
			} else if(text.equalsIgnoreCase("wrongpassword")){
				errormessage.setText("Wrong password");
            }else if (text.equalsIgnoreCase("notregistered")){
            	
            	signinlayout.setVisibility(View.GONE);
        		signuplayout.setVisibility(View.VISIBLE);
        		errormessage.setText("You are not registered. Please fill in the following form to register");
            	
            } else if (text.equalsIgnoreCase("loggedin")){

            	// Saves the entered email and password to the default shared preferences before
            	// showing the confirmation; pressing OK sets result 101 and closes the activity.
            	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(MainActivity.context);
    			SharedPreferences.Editor editor = settings.edit();
    			editor.putString("usermail", emailEdittext.getText()+"");
    			editor.putString("password", passwordEdittext.getText()+"");
    			editor.commit();
    			
    			AlertDialog.Builder builder;
    			try {
    			builder = new AlertDialog.Builder(
    					new ContextThemeWrapper(SignActivity.this,
    				              android.R.style.Theme_Holo_Dialog_NoActionBar));
    			}
    			catch (Exception e){
    				builder = new AlertDialog.Builder(SignActivity.this);
    			}
				builder.setMessage("Successfully logged in!").setNeutralButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						resultCode = 101;
						setResult(resultCode, getIntent());
						finish();
					}
				});

				builder.show();

            }else if (text.equalsIgnoreCase("successfullyregistered")){

                // Replays sign-in with the same fields so the new account logs in. If the server
                // still answers "false", the sign-up form is shown again.
                signInButton.performClick();
            }

		}

	};



	@Override
	public void onDestroy() {
		// Reports resultCode to the caller again: 101 after a confirmed login, otherwise 0.
		Intent i = getIntent();
		// return the result to the caller
		this.setResult(resultCode, i);
		this.finish();
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		
			// From the sign-up form, Back returns to sign-in instead of leaving the activity.
			if (signuplayout.getVisibility() == View.VISIBLE){
				signinlayout.setVisibility(View.VISIBLE);
				signuplayout.setVisibility(View.GONE);
				errormessage.setText("");
			}else{
				super.onBackPressed();
				
			}
		
	}

}
