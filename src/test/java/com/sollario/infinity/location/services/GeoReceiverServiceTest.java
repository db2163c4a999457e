/*
 * Checks that a geofence transition raises only the push whose fence matches both the fence id and
 * the transition type. Two pushes are parsed that share the fence "harbour" but differ in
 * transitionType, and the list is serialized to the app's fences.bodge file. GeoReceiverService is
 * then started with an action to listen on, and an exit broadcast for "harbour" is sent on that
 * action. The pushes saved by PushSaveLoad must then hold the exit push alone.
 */
package com.sollario.infinity.location.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.location.Geofence;
import com.sollario.infinity.InfinityApplication;
import com.sollario.infinity.location.geofencing.GeoFenceParser;
import com.sollario.infinity.location.models.InfinityGeoPush;
import com.sollario.infinity.utils.PushSaveLoad;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(application = InfinityApplication.class)
public class GeoReceiverServiceTest {

	@Test
	public void aTransitionRaisesThePushOfThatFenceAndTransition() throws Exception {
		Application context = RuntimeEnvironment.getApplication();
		// Shared fence body whose transitionType is appended per push: 1 and 2 match Geofence's
		// enter and exit constants, so "arrive" is an enter fence and "leave" an exit fence on the
		// same circle.
		String fence = "\"latitude\":1,\"longitude\":2,\"radius\":100,\"id\":\"harbour\",\"transitionType\":";
		ArrayList<InfinityGeoPush> pushes = new GeoFenceParser(null).parse("{\"pushes\":["
				+ "{\"id\":\"arrive\",\"message\":\"Hello\",\"fences\":[{" + fence + "1}]},"
				+ "{\"id\":\"leave\",\"message\":\"Bye\",\"fences\":[{" + fence + "2}]}]}");
		// Seeds the app's fences.bodge file with the Java-serialized list, so the service has
		// fences to match when the broadcast arrives.
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(context.getFileStreamPath("fences.bodge")))) {
			out.writeObject(pushes);
		}
		// The "filter" extra carries the action the service receives on; the broadcast below uses
		// the same string, so they must stay in step.
		Intent start = new Intent(context, GeoReceiverService.class).putExtra("filter", "test.RECEIVE_GEOFENCE");
		Robolectric.buildService(GeoReceiverService.class, start).create().startCommand(0, 1);

		// The broadcast as the location service sends it for leaving "harbour".
		Parcel parcel = Parcel.obtain();
		((Parcelable) new Geofence.Builder().setRequestId("harbour").setCircularRegion(1, 2, 100)
				.setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT).setExpirationDuration(Geofence.NEVER_EXPIRE)
				.build()).writeToParcel(parcel, 0);
		// The geofence list extra carries one marshalled Parcel byte array per triggering fence,
		// here only "harbour".
		ArrayList<byte[]> geofences = new ArrayList<byte[]>();
		geofences.add(parcel.marshall());
		// The bytes are already taken by marshall, so the parcel can go back to the pool.
		parcel.recycle();
		context.sendBroadcast(new Intent("test.RECEIVE_GEOFENCE").setPackage(context.getPackageName())
				.putExtra("com.google.android.location.intent.extra.transition", Geofence.GEOFENCE_TRANSITION_EXIT)
				.putExtra("com.google.android.location.intent.extra.geofence_list", geofences));
		// Broadcast delivery is queued on the main looper; without idling, the receiver would not
		// run before the assertions.
		shadowOf(Looper.getMainLooper()).idle();

		ArrayList<InfinityGeoPush> raised = PushSaveLoad.readPushFile(context);
		// One push, not two: "arrive" shares the fence id but not the exit transition.
		assertEquals(1, raised.size());
		assertEquals("leave", raised.get(0).mId);
	}
}
