package local.filetransfer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    @Test
    public void saveStoresSettingsAndStartsService() {
        activity.lan.setText("192.0.2.1");
        activity.relay.setText("https://relay.test");
        activity.token.setText("rahasia");
        activity.save.performClick();
        SharedPreferences prefs = Api.prefs(activity);
        assertEquals("192.0.2.1", prefs.getString("lan", ""));
        assertEquals("https://relay.test", prefs.getString("relay", ""));
        assertEquals("rahasia", prefs.getString("token", ""));
        assertEquals(TransferService.class.getName(),
                shadowOf(activity).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void pickedFileIsSentToRecipient() {
        activity.recipient.setText("pc");
        activity.send.performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://picked/data.bin")));
        Intent send = shadowOf(activity).getNextStartedService();
        assertEquals("SEND", send.getAction());
        assertEquals("content://picked/data.bin", send.getStringExtra("uri"));
        assertEquals("pc", send.getStringExtra("recipient"));
    }
}
