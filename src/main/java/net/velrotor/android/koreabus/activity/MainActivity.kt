/*
 * Hosts the main screen and, while in the foreground, registers a listener that follows the
 * database file copy and unzip. The copy-start callback creates a progress dialog and the
 * unzip-start callback changes its message. Success or failure dismisses the dialog and reports
 * the outcome, and a failure ends the activity once its alert is closed.
 */
package net.velrotor.android.koreabus.activity

import android.app.AlertDialog
import android.app.ProgressDialog
import android.os.Bundle
import android.widget.Toast
import net.velrotor.android.incheonBus.R
import net.velrotor.android.incheonBus.databinding.ActivityMainBinding
import net.velrotor.android.koreabus.manager.DatabaseFileManager
import net.velrotor.android.koreabus.utility.childFragmentByTag
import net.velrotor.android.koreabus.utility.log

class MainActivity : SuperActivity() {
    private lateinit var binding: ActivityMainBinding
    private var mainFragment: MainFragment? = null
    /**
     * Each callback posts its work with runOnUiThread, so the dialog is only touched on the main
     * thread whichever thread reports progress; the safe calls cover a callback arriving when no
     * dialog was created.
     */
    private val databaseUnzipListener = object : DatabaseFileManager.DatabaseFileUnzipListener {
        private var progressDialog: ProgressDialog? = null

        override fun onDatabaseFileCopyStart() {
            runOnUiThread {
                progressDialog = ProgressDialog(this@MainActivity).apply {
                    setMessage(getString(R.string.database_file_is_copying))
                    // The dialog cannot be cancelled, so it stays until the unzip finishes.
                    setCancelable(false)

                    show()
                }
            }
        }

        override fun onDatabaseFileUnzipStart() {
            runOnUiThread { progressDialog?.setMessage(getString(R.string.database_file_is_unzipping)) }
        }

        override fun onDatabaseFileUnzipSucceed() {
            runOnUiThread {
                progressDialog?.dismiss()
                showDatabaseUnzipFinishedMessage(true)
            }
        }

        override fun onDatabaseFileUnzipFailed(e: Exception) {
            runOnUiThread {
                progressDialog?.dismiss()
                showDatabaseUnzipFinishedMessage(false, e)
            }
        }

        // Success shows a short toast; failure logs the exception if one was given and shows an
        // alert whose dismissal, by its cancel button or otherwise, finishes the activity.
        private fun showDatabaseUnzipFinishedMessage(isSuccess: Boolean, e: Exception? = null) =
            if (isSuccess) Toast.makeText(this@MainActivity, R.string.database_file_unzip_succeed, Toast.LENGTH_SHORT).show()
            else {
                if (e != null) log.e(e)
                AlertDialog.Builder(this@MainActivity)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(getString(R.string.database_file_unzip_failed))
                    .setNegativeButton(android.R.string.cancel, null)
                    .show()
                    .setOnDismissListener { finish() }
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        ArrivalInfosWidgetProvider.reloadItems()

        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentViewForAds(binding)

        mainFragment = childFragmentByTag("mainFragment") as MainFragment?
    }

    override fun updateState() {}

    override fun onResume() {
        super.onResume()

        // Set here and cleared in onPause, so the manager's listener refers to this activity only
        // while it is in the foreground.
        DatabaseFileManager.databaseFileUnzipListener = databaseUnzipListener
    }

    override fun onPause() {
        super.onPause()

        DatabaseFileManager.databaseFileUnzipListener = null
    }
}
