package com.zennotec.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.HashMap;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import android.os.Handler;
import android.os.Looper;

import com.zennotec.db.DBAdapter;
import com.zennotec.wb.MyApp;
import com.zennotec.wb.ServerTest;

import server.MicroblogServer;

/**
 * Loads an avatar through MyAsyncTask, which posts the bytes as a message to a main-looper
 * handler. The handler stores them in got, and the test waits on that field.
 */
public class MyAsyncTaskTest extends ServerTest {

	private final Object[] got = new Object[1];
	private final Handler handler = new Handler(Looper.getMainLooper(), msg -> {
		got[0] = msg.obj;
		return true;
	});

	private byte[] load(DBAdapter db, String url) throws Exception {
		// got is cleared first so a result left over from the previous load cannot satisfy the
		// wait.
		got[0] = null;
		new MyAsyncTask(db, new HashMap<String, byte[]>(), handler).execute(url);
		waitFor("the picture", () -> got[0] != null);
		return (byte[]) got[0];
	}

	@Test
	public void anAvatarIsDownloadedOnceThenReadFromTheDbUserTable() throws Exception {
		String url = "http://t.163.com/avatar/" + store.addUser("bob", "pw", "Bob") + ".png";
		DBAdapter db = ((MyApp) RuntimeEnvironment.getApplication()).getDbAdapter();
		byte[] fetched = load(db, url);
		assertEquals((byte) 0x89, fetched[0]); // a PNG

		MicroblogServer.reset(); // the server no longer has it
		// The server was reset, yet the same bytes must come back, so this second load has to be
		// served from the database.
		assertArrayEquals(fetched, load(db, url));
	}
}
