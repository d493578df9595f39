/*
 * Asks whether to open the magnetometer calibration dialog and offers a tick box to stop asking.
 * The Calibrate button, the Close button and a cancel by Back or an outside touch each check the
 * box and, when it is ticked, record the opt-out through Settings. Only Calibrate then goes on to
 * open CalibrationDialogFragment.
 */
package app.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.ubiris.twdcompass.R;

import app.ui.Settings;

public class CalibrationPromptDialogFragment extends DialogFragment
{

	/**
	 * Assigned in onCreateDialog and read later by both button handlers and by onCancel, so those
	 * paths rely on the dialog having been built first.
	 */
	private CheckBox checkBox;

	public static void show(FragmentManager fm)
	{
		new CalibrationPromptDialogFragment().show(fm, "CalibrationPromptDialogFragment");
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		final Activity a = getActivity();

		LayoutInflater inflater = a.getLayoutInflater();
		View layout = inflater.inflate(R.layout.checkbox, null);
		checkBox = layout.findViewById(R.id.checkbox);
		checkBox.setText(R.string.calibration_prompt_never_show);

		// Add action buttons
		final AlertDialog.Builder builder = new AlertDialog.Builder(a)
				.setTitle(R.string.calibration_title)
				.setMessage(R.string.calibration_prompt_message)
				.setView(layout)
				.setNeutralButton(R.string.calibration_prompt_calibrate, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int id)
					{
						if (checkBox.isChecked())
						{
							Settings.disableCalibrationPrompt(a);
						}
						// The calibration dialog is shown through the parent fragment manager, so
						// it is a sibling of this prompt and stays up when the prompt closes after
						// the click.
						CalibrationDialogFragment.show(getParentFragmentManager());
					}
				})
				.setPositiveButton(R.string.calibration_close, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int id)
					{
						if (checkBox.isChecked())
						{
							Settings.disableCalibrationPrompt(a);
						}
					}
				});
		return builder.create();
	}

	/**
	 * The fragment puts its own cancel listener on the dialog, so Back or an outside touch comes
	 * here. It still records the opt-out when the box is ticked.
	 */
	@Override
	public void onCancel(DialogInterface dialog)
	{
		super.onCancel(dialog);
		if (checkBox.isChecked())
		{
			Settings.disableCalibrationPrompt(getActivity());
		}
	}
}
