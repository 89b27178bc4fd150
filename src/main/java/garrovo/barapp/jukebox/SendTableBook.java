/*
 * Sends a table-booking email off the UI thread and reports the outcome to the BookTableActivity
 * that created it. run sends one mail through GMailSender, with the booking time in the subject
 * and the given body and address, then posts MESSAGE_MAIL_SENT_OK or MESSAGE_MAIL_SENT_FAILED to
 * the activity's sendmailhandler, carrying a string resource as the message object.
 */
package garrovo.barapp.jukebox;

import android.os.Build;
import android.os.Message;
import android.os.StrictMode;

public class SendTableBook extends Thread{

	private BookTableActivity parentActivity;
	private String time;
	private String body;
	private String email;
	
	public SendTableBook(BookTableActivity inParentActivity, String Time, String Body, String Email) {
		parentActivity = inParentActivity;
		time = Time;
		body = Body;
		email = Email;
	}

	@Override
	public void run() {
		
		// Lifts StrictMode's thread-policy checks for this worker thread on API levels above 9.
		if(Build.VERSION.SDK_INT>9){
        	 StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
             StrictMode.setThreadPolicy(policy);
         }
        
		try {	
							
			GMailSender sender = new GMailSender("tablebooking@mail.example","YOUR_MAIL_PASSWORD");
			sender.sendMail("Table book from BarApp "+ time,   
			body,      
			"tablebooking@mail.example",   
			email);
			    
			String Msg = parentActivity.getString(R.string.message_general);
			Message msg = Message.obtain(parentActivity.sendmailhandler, BookTableActivity.MESSAGE_MAIL_SENT_OK, 0, 0, Msg); 
			parentActivity.sendmailhandler.sendMessage(msg);
							    		  
		} catch (Exception e) { 
			String errMsg = parentActivity.getString(R.string.error_message_general);
			// Any exception from creating the sender or sending the mail produces this failure
			// message; both int arguments are 0 and the text travels as obj.
			Message msg = Message.obtain(parentActivity.sendmailhandler, BookTableActivity.MESSAGE_MAIL_SENT_FAILED, 0, 0, errMsg); 
			parentActivity.sendmailhandler.sendMessage(msg);
		}
	}	
}
