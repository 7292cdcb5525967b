/*
 * Turns each start intent's extras into a queued upload and reports the queue's progress in one
 * shared notification. onStart passes the extras to addImage, which hands them to the current
 * UploadImagesTask or starts a new one, and builds the notification once. The task uploads bundles
 * oldest first on its worker thread, and its progress callbacks on the main thread rewrite the
 * notification text. A receiver registered on first start moves the progress bar from percent
 * broadcasts, and closeNotificationHandler carries the delayed cancel that a new upload's start
 * removes.
 */
package pelmero.evrevia.upload;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.widget.RemoteViews;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import pelmero.evrevia.GlobalResources;
import pelmero.evrevia.NetworkUtil;
import pelmero.evrevia.R;
import pelmero.evrevia.EvreviaMain;

/**
 * Background service that queues image uploads from start intents and runs them in order on one
 * AsyncTask, shown in notification UPLOADER_ID.
 */
public class UploadService extends Service {

    private static final String TAG = "UploadService";
    private UploadImagesTask mTask = null;
    private Notification mNotification = null;
    
    
    /**
     * Bound clients in this package call getService on it to reach this service instance directly.
     */
    private final IBinder mBinder = new UploadServiceBineder();

    private NotificationProgressUpdateReceiver m_update_receiver = null;
    
    /**
     * Created with the service on the main thread, so the delayed cancel posted from the worker
     * thread runs on the main thread.
     */
    private Handler closeNotificationHandler = new Handler();
    
    public class UploadServiceBineder extends Binder {
        UploadService getService() {
            return UploadService.this;
        }
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return mBinder;
    }

    /**
     * An intent without extras still registers the receiver but queues nothing; a null intent does
     * neither.
     */
    @Override
    public void onStart(Intent intent, int startId) {
        if (intent != null) {
            Bundle extras = intent.getExtras();

            if (extras != null)
                this.addImage(extras);

            // Registered once per service instance so repeated starts add no duplicate receivers;
            // onDestroy removes it.
            if(m_update_receiver == null)
            {
                m_update_receiver = new NotificationProgressUpdateReceiver();
                IntentFilter filter = new IntentFilter(GlobalResources.INTENT_UPLOAD_PROGRESS_UPDATE);
                registerReceiver(m_update_receiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        if (m_update_receiver != null)
            unregisterReceiver(m_update_receiver);
        super.onDestroy();
    }

    public void addImage(Bundle uploadInfo) {
        // An AsyncTask executes only once, so a task whose loop has found the queue empty refuses
        // the bundle and is replaced; a running task takes it because its loop rechecks the queue.
        if (mTask == null || !mTask.addImage(uploadInfo)) {
            mTask = new UploadImagesTask();
            mTask.addImage(uploadInfo);
            // start the task
            mTask.execute();
        }

        // Built once per service instance and reused by later uploads. Progress callbacks are
        // posted to the main thread and run after this method returns, so they already see it.
        if(mNotification == null)
        {
            // create a notification
            int icon = R.drawable.evrevia_icon;
            CharSequence tickerText = getString(R.string.evrevia_upload_progress);

            mNotification = new Notification(icon, tickerText, System.currentTimeMillis());

            // intent to launch when clicked
            Context context = getApplicationContext();
            CharSequence contentTitle = "Evrevia notification";
            CharSequence contentText = "";
            Intent notificationIntent = new Intent(UploadService.this, EvreviaMain.class);
            PendingIntent contentIntent = PendingIntent.getActivity(UploadService.this, 0, notificationIntent, 0);

            mNotification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
            // The custom layout replaces the standard content view set just above. The task and
            // the receiver change its text and prgNotification bar in place, then post it again.
            RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.evrevia_upload_notification);
            contentView.setImageViewResource(R.id.image, R.drawable.notification_icon);
            contentView.setTextViewText(R.id.text, getString(R.string.evrevia_uploading_to_evrevia));
            
            mNotification.contentView = contentView ;
            
        }
    }

    private class UploadImagesTask extends
            AsyncTask<Void, String, Object> {

        /**
         * Each bundle is read for fileUri, description, credential and an optional additionShare
         * in doInBackground.
         */
        private List<Bundle> mUploads = null;
        /**
         * Set true when the loop finds the list empty. Nothing sets it back, so a drained task
         * turns away every later add.
         */
        private boolean mDrained = false;

        @Override
        protected Object doInBackground(Void... arg0) {
            while (!isDrained()) {
                // The head stays in the list during its upload and is removed only afterwards. The
                // list is therefore non-empty while work runs, and addImage keeps accepting
                // bundles.
                Bundle uploadInfo = mUploads.get(0);

                if (uploadInfo != null) {
                    publishProgress("start");
                    // additionShare defaults to 0 when absent and is passed to NetworkUtil.upload
                    // unchanged.
                    int shareBit = uploadInfo.getInt("additionShare", 0);
                    boolean uploaded = NetworkUtil.upload(uploadInfo.getString("fileUri"), uploadInfo.getString("description"),
                            uploadInfo.getString("credential"), shareBit, getApplicationContext());
                    // The boolean from NetworkUtil.upload picks the notification text; a failed
                    // upload is still dequeued, not retried.
                    publishProgress(uploaded ? "finish" : "fail");

                    mUploads.remove(0);
                }

            }

            // Runs after the queue drains; the one-second delay leaves the finished state visible
            // before notification UPLOADER_ID is cancelled.
            closeNotificationHandler.postDelayed(new Runnable() {
                
                @Override
                public void run() {
                    NotificationManager mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
                    
                    mNotificationManager.cancel(GlobalResources.UPLOADER_ID);
                    
                }
            }, 1000);
            return null;
        }

        /**
         * Runs on the main thread with the status strings published above, and each case posts the
         * notification again under UPLOADER_ID.
         */
        @Override
        protected void onProgressUpdate(String... progress) {
            if(progress.length > 0)
            {
                String status = progress[0];
                NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                if (status.equals("start")) {
                    // A new upload keeps the notification that the last queue's delayed close would remove.
                    closeNotificationHandler.removeCallbacksAndMessages(null);
                    if (mNotification != null) {
                        mNotification.contentView.setTextViewText(R.id.text, getString(R.string.evrevia_upload_progress));
                        mNotificationManager.notify(GlobalResources.UPLOADER_ID, mNotification);
                    }
                } else if (status.equals("finish")) {
                    if (mNotification != null) {
                        mNotification.contentView.setTextViewText(R.id.text, getString(R.string.evrevia_upload_finish));
                        // Only finish fills the bar, to 100 of 100; start and fail leave it where
                        // the receiver last set it.
                        mNotification.contentView.setProgressBar(R.id.prgNotification, 100, 100, false);
                        mNotificationManager.notify(GlobalResources.UPLOADER_ID, mNotification);
                    }
                } else if (status.equals("fail")) {
                    if (mNotification != null) {
                        mNotification.contentView.setTextViewText(R.id.text, getString(R.string.evrevia_upload_fail));
                        mNotificationManager.notify(GlobalResources.UPLOADER_ID, mNotification);
                    }
                }
            }
        }

        protected void onPostExecute(Long result) {

        }

        /**
         * The loop's last look at the queue and addImage take the list's lock, so no bundle is
         * added after the loop has ended.
         */
        private boolean isDrained() {
            synchronized (mUploads) {
                mDrained = mUploads.isEmpty();
                return mDrained;
            }
        }

        public boolean addImage(Bundle uploadInfo) {
            // Created on first add, so a new task has its list before execute() runs. The UI thread
            // adds while the task's thread reads and removes.
            if (mUploads == null)
                mUploads = Collections.synchronizedList(new LinkedList<Bundle>());
            
            synchronized (mUploads) {
                if (mDrained)
                    return false;
                mUploads.add(uploadInfo);
            }
            return true;
        }
    }

    /**
     * Only intents carrying percent move the bar, read as a value out of 100. Broadcasts that
     * arrive before the first addImage are dropped because no notification exists yet.
     */
    public class NotificationProgressUpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(mNotification != null)
            {
                Bundle extras = intent.getExtras();
                if(extras != null && extras.containsKey("percent"))
                {
                    mNotification.contentView.setProgressBar(R.id.prgNotification, 100, extras.getInt("percent"), false);

                    NotificationManager mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
                    mNotificationManager.notify(GlobalResources.UPLOADER_ID, mNotification);

                }
            }
        }
    }
}
