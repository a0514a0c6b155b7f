/*
 * Posts a notification for an inspection when a broadcast arrives carrying a serialized Inspection
 * under the "inspection" extra. The receiver formats the inspection's date, type, permit number
 * and address into the text, and tapping the notification opens ActivityPermitInspection. Any
 * exception thrown along the way, including one from a missing extra, is caught and ignored, so no
 * notification appears.
 */
package com.cytario.notifciationsetup;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.cytario.allencountyinspectionrequest.ActivityPermitInspection;
import com.cytario.allencountyinspectionrequest.R;
import com.cytario.allencountyinspectionrequest.datastructures.Inspection;

public class AlarmReceiver extends BroadcastReceiver {
	@Override
	 public void onReceive(Context context, Intent intent) {
		try{
		Inspection i = (Inspection)intent.getSerializableExtra("inspection");
		
			
		  Intent myIntent = new Intent(context, ActivityPermitInspection.class); 


		  // Request code 0 and flags 0 give every notification an equivalent PendingIntent.
		  PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, myIntent, 0);


		  // The line reads as day name, day number, a comma, then month and year, and ends with a
		  // newline like the other three parts.
		  String day = "Scheduled Date: "+i.getScheduleDateDayString() + " " + i.getScheduleDateDay() + ", " + i.getScheduleDateMonth() + " " + i.getScheduleDateYear() +"\n";
		  String type = "Inspection Type: "+i.getTypeDisplay()+"\n";
		  String num = "Permit No.: "+i.getCustomId()+"\n";
		  String address = "Address: "+i.getAddress()+"\n";
		  
		  
		  
		  NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
		            .setSmallIcon(R.drawable.ic_launcher)
		            .setContentTitle(i.getTypeDisplay()+"-Inspection Today")
		            .setContentText(day+type+num+address)
		            .setContentIntent(pendingIntent)
		            .setAutoCancel(true);

		  NotificationManager mNotificationManager =

		    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);


		  // The id is taken from the inspection id, so each inspection keeps its own notification.
		  mNotificationManager.notify(i.getId().hashCode(), builder.build());
		}
		catch(Exception e)
		{
		  
		}
	 }
}
