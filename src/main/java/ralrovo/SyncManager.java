/*
 * Runs a periodic cloud sync on a Handler while the user is logged in. start syncs hubs once, then
 * posts runnable at once. Each run checks for user updates when the app is in the foreground,
 * starts a container audit unless one is already running, and reposts itself after
 * cloudRefreshRate minutes. The loop ends at the first run that finds the user not logged in, or
 * when stop removes it.
 */
package ralrovo;

import android.os.Handler;

class SyncManager {

    private Handler handler = null;
    private int cloudRefreshRate = 5; // Refresh rate in minutes
    /**
     * Because this is static, it blocks overlapping audits across all SyncManager instances; both
     * audit callbacks clear it.
     */
    private static boolean auditActive = false;

    private Runnable runnable =  new Runnable() {
        @Override
        public void run () {
            // A missing Cloud counts as logged out, which ends the loop without a repost.
            Cloud.UserState state = (SystemManager.shared().getCloud() != null ? SystemManager.shared().getCloud().getUserStatus() : Cloud.UserState.USER_STATE_LOGGED_OUT);

            if (state == Cloud.UserState.USER_STATE_LOGGED_IN) {
                SyncUserAndContainers();
                if (!auditActive) {
                    auditActive = true;
                    SystemManager.shared().getCloud().getUser().auditContainers(new Callback() {
                        @Override
                        public void onSuccess() {
                            auditActive = false;
                        }

                        @Override
                        public void onFailure(Throwable error) {
                            auditActive = false;
                        }
                    });
                }
                // Converts minutes to milliseconds and is read on each run, so a new rate applies
                // from the next repost; the default 5 gives 300000 ms.
                handler.postDelayed(this, cloudRefreshRate * 60 * 1000);
            }
        }
    };

    private void SyncUserAndContainers() {
        // In the background this skips the update check, but the audit and the next post still
        // happen.
        if (Foreground.get().isForeground()) {
            Log.BSLog("Checking for server updates ...");
            SystemManager.shared().getCloud().getUser().checkForUpdates(new Callback() {
                @Override
                public void onSuccess() {
                    SystemManager.shared().getCloud().saveUser();
                }
            });
        }
    }

    void start() {
        Log.BSLog("Starting sync agent");

        SystemManager.shared().getCloud().getUser().syncHubs(new Callback() {
            @Override
            public void onSuccess() {
                SystemManager.shared().getCloud().saveUser();
            }
        });

        handler = new Handler();
        handler.postDelayed(runnable, 0);
    }

    void stop() {
        Log.BSLog("Stopping sync agent");

        if (handler != null) {
            handler.removeCallbacks(runnable);
        }
    }

    public int getCloudRefreshRate() {
        return cloudRefreshRate;
    }

    public void setCloudRefreshRate(int cloudRefreshRate) {
        this.cloudRefreshRate = cloudRefreshRate;
    }
}
