/*
 * Timer task that asks the view held by StampDetailLogic to update on each run, skipping the run
 * when no view is attached.
 */
package app.welvorix.callback;

import app.callback.StampDetailView;
import com.veldevo.welvorix.core.logic.StampDetailLogic;

import java.util.TimerTask;

/**
 * Timer task that updates the stamp detail view.
 */
public class StampDetailTimerTask extends TimerTask
{
    public final StampDetailLogic stampDetailLogic;

    public StampDetailTimerTask(StampDetailLogic stampDetailLogic)
    {
        super();
        this.stampDetailLogic = stampDetailLogic;
    }

    @Override
    public void run()
    {
        // Read fresh on each run, so a detached view stops updates without cancelling the task.
        StampDetailView stampDetailView = stampDetailLogic.view;
        if(stampDetailView != null){
            stampDetailView.update();
        }
    }
}
