/*
 * Shows queued dialogs one at a time and checks a message server at most every ten days for news
 * to show. checkForMessages() either queues a version-info dialog after an app update or starts a
 * background thread that executes run(), which posts the encoded request and queues the server's
 * reply as a dialog. Dialogs pass through a FIFO list: showNextMessage() hands the head to a
 * Handler only while no dialog is current, and dismissMessage() clears the current one so the next
 * can follow. The queue methods are synchronized because the worker thread also enqueues.
 */
package ch.corridor5.opm;

import android.app.AlertDialog;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;

import ch.corridor5.opm.fragmentdlg.MessageDlg;
import ch.corridor5.opm.plugins.PluginManager;
import ch.corridor5.opm.utilities.HelperFunctions;
import ch.corridor5.opm.utilities.HttpConnectionPool;
import ch.corridor5.opm.utilities.Log;
import ch.corridor5.opm.utilities.SecurityEncoder;
import ch.corridor5.opm.utilities.Settings;

import com.actionbarsherlock.app.SherlockDialogFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;

public class MessageService implements Runnable {

	private final static String CHECKMSG_URL = "http://messages.example/outdoor-atlas/checkmsg?";
	/**
	 * 10 * 24 * 3600 * 1000 = 864,000,000 ms; the long suffix on the last factor makes the final
	 * product a long.
	 */
	public final static long MSGCHECK_INTERVAL = 10 * 24 * 3600 * 1000l; // every
																			// 10
																			// days
	public final static String REQUEST_PASSWORD = "REQUEST_PASSWORD_PLACEHOLDER";

	public final static int MSG_SHOWMSGDLG = 1;
	public final static int MSG_SHOWVERSIONDLG = 2;

	/**
	 * Prevents a second check thread from starting while one is still running; only run() sets and
	 * clears it.
	 */
	private boolean checkRunning = false;

	private List<AlertDialog> messagesList = new ArrayList<AlertDialog>();
	private AlertDialog currentMessage = null;

	private MessageService() {
	}

	/**
	 * Created with the singleton, so it is bound to the looper of the thread that first calls
	 * getInstance(); dialogs are shown there, and are dropped if the main activity is missing or
	 * finishing.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (OutdoorAtlasApp.getMainActivity() == null || OutdoorAtlasApp.getMainActivity().isFinishing())
				return;
			AlertDialog alertDlg = (AlertDialog) msg.obj;
			alertDlg.show();
		}
	};

	public static MessageService getInstance() {
		return SingletonHolder.instance;
	}

	public synchronized AlertDialog getCurrentMessage() {
		return currentMessage;
	}

	/**
	 * Appends to the end of the queue and shows the dialog at once only if no other dialog is
	 * current.
	 */
	public synchronized void enqueueMessage(AlertDialog dlgFragment) {
		messagesList.add(dlgFragment);
		showNextMessage();
		Log.d(this, "Enqueued dialog message, size is " + messagesList.size());
	}

	public synchronized void showNextMessage() {
		if (messagesList.size() > 0 && currentMessage == null) {
			currentMessage = messagesList.remove(0);
			android.os.Message msg = android.os.Message.obtain();
			msg.obj = currentMessage;
			handler.sendMessage(msg);
		}
	}

	/**
	 * Must be called once the current dialog closes; until then currentMessage holds back every
	 * queued dialog.
	 */
	public synchronized void dismissMessage() {
		Log.d(this, "Dismissed dialog message, size is " + (messagesList.size() - 1));
		currentMessage = null;
		showNextMessage();
	}

	public void checkForMessages() {
		// Unpublished builds skip both the version dialog and the server check.
		boolean unpublished = HelperFunctions.isUnpublished();

		try {
			// extract version info to detect an update
			if (!unpublished) {
				PackageInfo packageInfo = OutdoorAtlasApp.getContext().getPackageManager().getPackageInfo(Settings.PACKAGE,
						PackageManager.GET_META_DATA);

				// A differing stored version code means the app was updated. In that call the
				// server check is skipped and waits for a later call.
				if (!Settings.lastVersionInfo.equals(Integer.toString(packageInfo.versionCode))) {
					// show version info dialog
					AlertDialog dlgMessage = MessageDlg.getAsDialog(OutdoorAtlasApp.getMainActivity(), OutdoorAtlasApp
							.getContext().getString(R.string.versioninfo_title), OutdoorAtlasApp.getContext().getString(
							R.string.versioninfo), new MessageDlg.OnDlgClosedListener() {
						@Override
						public void onDlgClosed(SherlockDialogFragment dialog) {
							// enforce reloading of the plugins
							PluginManager.getInstance().searchPlugins();
						}
					});
					MessageService.getInstance().enqueueMessage(dlgMessage);

					// The cache is emptied before the new version code is stored, so this runs
					// once per update.
					cleanVersion();
					Settings.lastVersionInfo = Integer.toString(packageInfo.versionCode);
				} // check for messages from server
				else if (!checkRunning && System.currentTimeMillis() - Settings.lastMsgCheck > MSGCHECK_INTERVAL) {
					// run() executes on this new thread, so the network request does not block the
					// caller.
					new Thread(this, "CheckNewMsg Thread").start();
				}

				MessageService.getInstance().showNextMessage();

			}
		} catch (Exception e) {
			Log.e(this, "Error during message check:", e);
		}
	}

	private void cleanVersion() {
		// empty cache hold by context
		File cacheDir = OutdoorAtlasApp.getContext().getCacheDir();
		for (File file : cacheDir.listFiles()) {
			try {
				file.delete();
			} catch (Throwable e) {
				Log.i(this, "Error during cache deletion:", e);
			}
		}
	}

	@Override
	public void run() {
		checkRunning = true;

		try {
			if (HttpConnectionPool.getInstance().isOnline()) {

				// Example plain text before encoding:
				// lastmsgid=3&packageName=<package>&lang=en&plugins=A,B, with plugin class names
				// joined by commas and no trailing comma.
				StringBuffer params = new StringBuffer();
				params.append("lastmsgid=");
				params.append(Settings.lastMsgId);
				params.append("&packageName=");
				params.append(OutdoorAtlasApp.getContext().getPackageName());
				params.append("&lang=");
				params.append(Locale.getDefault().getLanguage());
				params.append("&plugins=");
				// Add currently installed plugin classnames to check for
				// message for dedicated plugin only
				boolean isFirst = true;
				for (String classname : PluginManager.getInstance().getPluginClassnames()) {
					if (isFirst) {
						isFirst = false;
					} else {
						params.append(",");
					}
					params.append(classname);
				}

				HttpPost httpRequest = new HttpPost(CHECKMSG_URL);
				// The whole parameter string is encoded with REQUEST_PASSWORD and sent as the POST
				// body; the URL carries no parameters.
				httpRequest.setEntity(new StringEntity(SecurityEncoder.encode(params.toString(), REQUEST_PASSWORD)));

				HttpResponse httpResponse = HttpConnectionPool.getInstance().getHttpClient().execute(httpRequest);
				String result = HelperFunctions.convertResponseToString(httpResponse);

				// Status codes other than these two change nothing, so the check is retried on the
				// next call.
				switch (httpResponse.getStatusLine().getStatusCode()) {
				case HttpStatus.SC_OK:
					// An empty 200 reply updates neither the timestamp nor the id, so the next
					// checkForMessages() call tries again right away.
					if (result != null && result.length() > 0) {
						AlertDialog dlgMessage = MessageDlg.getAsDialog(OutdoorAtlasApp.getMainActivity(),
								OutdoorAtlasApp.getContext().getString(R.string.pluginsinstalled_title), result, null);
						MessageService.getInstance().enqueueMessage(dlgMessage);
						MessageService.getInstance().showNextMessage();

						// check for new messages done
						Settings.lastMsgCheck = System.currentTimeMillis();
						// Advancing the id makes the next request ask for messages after this one.
						Settings.lastMsgId++;
					}
					break;
				case HttpStatus.SC_NOT_FOUND:
					// No message available, but give it a break
					Settings.lastMsgCheck = System.currentTimeMillis();
					break;
				}
			}
		} catch (Exception e) {
			Log.i(this, "Error during msg retrieval:", e);
		} finally {
			// Cleared in finally so a failed request does not block future checks.
			checkRunning = false;
		}

	}

	/**
	 * Singleton Holder Pattern avoiding synchronization as it is thread safe.
	 */
	private static class SingletonHolder {
		private static final MessageService instance = new MessageService();
	}
}
