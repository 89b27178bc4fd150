/*
 * Collects a table-booking request for an event and sends it off on a background thread while a
 * progress dialog blocks the screen. onCreate prefills name and phone where it can, and the submit
 * image's click listener checks both, builds a plain-text body from the event map in the launching
 * intent plus the form fields, and starts SendTableBook only when a connection is detected. The
 * outcome arrives as a Message to sendmailhandler, which clears the shared progressDialog and
 * shows a success or failure alert. A horizontal left-to-right fling on the scroll view acts like
 * Back.
 */
package garrovo.barapp.jukebox;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.HashMap;

public class BookTableActivity extends Activity {
	
	String event="";
	/**
	 * Holds the event's string fields from the launching intent; the submit listener reads "name"
	 * and "start_time" from it, so the intent must carry it under the key "HashMap".
	 */
	HashMap<String, String> eventHashMap;
	/**
	 * Shared by the submit listener, which shows it, and dismissCurrentProgressDialog, which
	 * clears it; null means no dialog is showing.
	 */
	private ProgressDialog progressDialog;
    private Thread sendRequestThread;
    /**
     * Values of Message.what that sendmailhandler switches on; any other value is reported the
     * same way as a failure.
     */
    public static final int MESSAGE_MAIL_SENT_OK=2000;
    public static final int MESSAGE_MAIL_SENT_FAILED=2001;
    EditText nameedittext;
    EditText phoneedittext;
    EditText peoplecomingedittext;
    EditText specialrequestedittext;
	@Override
	  public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_booktable);
	   
	    ScrollView booktablemainscroll=(ScrollView) findViewById(R.id.booktablemainscroll);
	    MainActivity.fixBackgroundRepeat(booktablemainscroll);
	    
	    TextView nametextview=(TextView) findViewById(R.id.nametextview);
	    nameedittext=(EditText) findViewById(R.id.nameedittext);
	    TextView phonetextview=(TextView) findViewById(R.id.phonetextview);
	    phoneedittext=(EditText) findViewById(R.id.phoneedittext);
	    TextView peoplecomingtextview=(TextView) findViewById(R.id.peoplecomingtextview);
	    peoplecomingedittext=(EditText) findViewById(R.id.peoplecomingedittext);
	    TextView specialrequesttextview=(TextView) findViewById(R.id.specialrequesttextview);
	    specialrequestedittext=(EditText) findViewById(R.id.specialrequestedittext);
	  
	    // Setting up fonts
        Typeface tf = Typeface.createFromAsset(getAssets(), "Roboto-Light.ttf");
               
        nametextview.setTypeface(tf);
        nameedittext.setTypeface(tf);
        phonetextview.setTypeface(tf);
        phoneedittext.setTypeface(tf);
        peoplecomingtextview.setTypeface(tf);
        peoplecomingedittext.setTypeface(tf);
        specialrequesttextview.setTypeface(tf);
        specialrequestedittext.setTypeface(tf);
               
		// Getting the hash map of the clicked event from the other activity in order to have available the name of the event
		eventHashMap = (HashMap<String, String>) this.getIntent().getSerializableExtra("HashMap");
		
		// Prefills from MainActivity.username; any exception is swallowed and leaves the field as
		// the layout set it.
		try { nameedittext.setText(MainActivity.username);  }  catch(Exception e) { };
 
		try {
			// Any exception from the telephony lookup, such as a missing phone-state permission,
			// is ignored and leaves the phone field for the user to type.
			TelephonyManager tMgr =(TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
			phoneedittext.setText(tMgr.getLine1Number());
		}  catch(Exception e) { };
			
		ImageView bookatablesubmitbar=(ImageView) findViewById(R.id.bookatablesubmitbar);
		
		bookatablesubmitbar.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	boolean error = false;
	            	String errormessage="";
	            	// checking if the phone is a valid number
            		boolean isInt = false;
	            	// The phone counts as numeric only if the whole text parses as a long: digits
	            	// with an optional leading sign, so "0123456789" passes but "012 345" or
	            	// "012-345" fail.
	            	String text=phoneedittext.getText().toString();
	            	try {
	            		Long.parseLong(text);
	            		isInt = true;
	            	} catch (NumberFormatException e) { }
	            	// The name is checked first, so only one message is shown even when both
	            	// fields are bad; the placeholder "name" in any case, or fewer than 5
	            	// characters such as "Anna", is rejected.
	            	if (nameedittext.getText().toString().equalsIgnoreCase("name") || nameedittext.getText().toString().length()<5) {
	            		error=true;
	            		errormessage="The name you entered is not valid";
	            	} else if (phoneedittext.getText().length()<5 || !isInt) {
	            		error=true;
	            		errormessage="The phone number you entered is not valid";
	            	}
	            	
            		if (error) {
            			AlertDialog.Builder builder;
            			try {
            			// A dark dialog-themed builder is tried first; if creating it throws, a
            			// plain builder on the activity is used instead.
            			builder = new AlertDialog.Builder(new ContextThemeWrapper(BookTableActivity.this, android.R.style.Theme_Holo_Dialog_NoActionBar));
            			} catch (Exception e) {
                        builder = new AlertDialog.Builder(BookTableActivity.this);
            			}
            			final String button = "OK";
            			builder.setMessage(errormessage).setNeutralButton(button,
        			               	new DialogInterface.OnClickListener() {
        			               		public void onClick(DialogInterface dialog, int id) {
        			               		}
        			           	});
        			           	builder.show();
            		}
            		else {
	            			
	            			String emailBody = "";	        
	        		        emailBody = emailBody + "EVENT: " + eventHashMap.get("name") + " " + EventsActivity.DateMaker(eventHashMap.get("start_time"));                    
	                    	emailBody = emailBody + "\nNAME: " + nameedittext.getText();
	                    	emailBody = emailBody + "\nPHONE: " + phoneedittext.getText();
	                    	try {
	                    		// The head count is included only when it parses to a positive
	                    		// int; "0", "-2", an empty field or "four" all give "unspecified".
	                    		if (Integer.parseInt(peoplecomingedittext.getText().toString())>0)
	                    			emailBody = emailBody + "\nNUMBER OF PEOPLE: " + peoplecomingedittext.getText();
	                    		else
	                    			emailBody = emailBody + "\nNUMBER OF PEOPLE: unspecified";
	                    	}
	                    	catch (NumberFormatException e) {
	                			emailBody = emailBody + "\nNUMBER OF PEOPLE: unspecified";
	                		}
	                    	// A special request is appended only when longer than 5 characters, so
	                    	// "quiet" (5) is dropped.
	                    	if (specialrequestedittext.getText().length()>5)
	                    		emailBody = emailBody + "\nSPECIAL REQUEST: " + specialrequestedittext.getText();
	                    	             	
	                    	// Thread for sending email plus small messages that will be displayed in a box 
	                    	DateFormat df = DateFormat.getDateTimeInstance();
	        				// This timestamp of the moment of submission is handed to
	        				// SendTableBook together with the body.
	        				String mydate = df.format(Calendar.getInstance().getTime());
	        				
	        				// Check if the device is connected to the network
	        				ConnectionDetector connDC = new ConnectionDetector(getApplicationContext());
	        				if (connDC.isConnectingToInternet()) {
	        					progressDialog = null;
	        					// Indeterminate and not cancelable, so the user waits until
	        					// sendmailhandler dismisses it.
	        					progressDialog = ProgressDialog.show(BookTableActivity.this, "Sending your request", "Please wait", true, false);
	        					// The sender thread receives this activity, the timestamp, the
	        					// body and a recipient address.
	        					sendRequestThread = new SendTableBook(BookTableActivity.this,mydate,emailBody,"reservations@venue.example");
	        					sendRequestThread.start();
	        				} else {
	        					// No dialog was shown on this path; the call only acts if one is
	        					// still referenced.
	        					dismissCurrentProgressDialog();
	        					sendMessage("There is a problem with your Internet connection.");
	        				}
            		}
	    }});
		
		// The detector gets every touch on the scroll view through gestureListener and hands
		// flings to MyGestureDetector.
		gestureDetector = new GestureDetector(this, new MyGestureDetector());
		gestureListener = new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        };
        
    // Close the activity on left to right swipe
    booktablemainscroll.setOnTouchListener(gestureListener);
    
	}

	// Handler for displaying message on the screen for showing sent
	public Handler sendmailhandler = new Handler() {       	        	        
	        @Override
	        public void handleMessage(Message msg) {
	        	AlertDialog.Builder builder;
	        	try {
	        	     builder = new AlertDialog.Builder(new ContextThemeWrapper(BookTableActivity.this, android.R.style.Theme_Holo_Dialog_NoActionBar));
	        	} catch (Exception e) {
	        	     e.printStackTrace();
	        	     builder = new AlertDialog.Builder(BookTableActivity.this);
	        	}
	        	    	        	    	        	    	    
	        	// Canceling the progress dialog
	        	dismissCurrentProgressDialog();

	        	final String button="OK";
	        	String text="";
	        	// Maps the result code to the text of the alert; unknown codes fall back to the
	        	// failure text.
	        	switch(msg.what) {
	        	case MESSAGE_MAIL_SENT_OK:
	        		text = "Your request was sent successfully!";
	        		break;
	        	case MESSAGE_MAIL_SENT_FAILED:
	        		text = "A problem occured. Please try again.";
	        		break;
	        	default:
	        		text = "A problem occured. Please try again.";
        		
	        	}
	        	// Set up the buttons
	        	builder.setMessage(text).setNeutralButton(button,
        	               	new DialogInterface.OnClickListener() {
        	               		public void onClick(DialogInterface dialog, int id) {

        	               		}
        	           	});
	        	
        	           	builder.show();
	        }
	};
	
	// Canceling the progress dialog
	public void dismissCurrentProgressDialog() {
		// The null check makes repeated calls do nothing, and clearing the reference afterwards
		// lets the next submit start fresh.
		if (progressDialog!=null){
			progressDialog.hide();
			progressDialog.dismiss();
			progressDialog=null;
		}
	}

	// This method is taking a string and displays it on the screen as a message
	public final void sendMessage(String messagetodisplay) {
		  // The application context keeps the toast independent of this activity's window.
		  Context context = getApplicationContext();
		  CharSequence text = messagetodisplay;
		  int duration = Toast.LENGTH_LONG;

		  Toast toast = Toast.makeText(context, text, duration);
		  toast.show();
	}
	
	
	private GestureDetector gestureDetector;
    View.OnTouchListener gestureListener;
    
    /**
     * Treats a mostly horizontal, fast, left-to-right fling as a Back press; every threshold is in
     * pixels or pixels per second.
     */
    public class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
        private static final int SWIPE_MIN_DISTANCE = 100;
        private static final int SWIPE_MAX_OFF_PATH = 100;
        private static final int SWIPE_THRESHOLD_VELOCITY = 100;

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        	Log.e("onFling", "triggered");
            try {
                // Any fling drifting more than 100 pixels vertically is ignored so scrolling isn't
                // mistaken for a swipe.
                if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
                	return false;
                // Example: a fling from x 50 to x 200 with velocityX 300 gives 150 > 100 and 300 >
                // 100, so onBackPressed runs; the right-to-left branch does nothing.
                if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    // right to left swipe
                } else if(e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    // left to right swipe
                	onBackPressed();
                }
            } catch (Exception e) {
                // nothing
            }
            // Returns false on every path, so the fling is never reported as consumed.
            return false;
        }
    }
}
