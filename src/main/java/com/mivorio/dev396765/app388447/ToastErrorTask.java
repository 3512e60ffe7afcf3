package com.mivorio.dev396765.app388447;

import android.widget.Toast;

/**
 * Tells the user that no track info could be retrieved.
 */
final class ToastErrorTask implements Runnable
{
    // Locally cached radio instance
    private final Radio75969 radio;

    /**
     * Default constructor.
     *
     * @param radio The radio frame.
     */
    ToastErrorTask(Radio75969 radio)
    {
        this.radio = radio;
    }
    
    /**
     * Closes the wait dialog and shows an error toast.
     */
    @Override
    public final void run()
    {
        // Close the wait dialog
        radio.removeDialog(3);

        // The radio itself is the Context for the toast.
        Toast toast = Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
        toast.show();
    }
}
