package app.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.ubiris.twdcompass.R;

import app.audio.SensorHelper;

/**
 * Shows live magnetometer accuracy while the user calibrates. A magnetic-field listener is
 * registered when the dialog is built and unregistered on cancel, on the close button and when the
 * dialog is torn down, as on rotation.
 */
public class CalibrationDialogFragment extends DialogFragment
{

	private SensorManager sensorManager;
	private SensorEventListener listener;
	private Sensor sensor;

	public static void show(FragmentManager fm)
	{
		new CalibrationDialogFragment().show(fm, "CalibrationDialogFragment");
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		Activity a = getActivity();

		LayoutInflater inflater = a.getLayoutInflater();
		View layout = inflater.inflate(R.layout.dialog_calibration, null);
		final ImageView icon = layout.findViewById(R.id.icon);
		final TextView accuracyText = layout.findViewById(R.id.accuracy);
		final ImageView animation = layout.findViewById(R.id.animation); // Shows the calibration animation.

		sensorManager = (SensorManager)a.getSystemService(Context.SENSOR_SERVICE);
		listener = new SensorEventListener()
		{
			// Readings are ignored; the listener is there only for the accuracy callbacks.
			@Override
			public void onSensorChanged(SensorEvent event)
			{
			}

			@Override
			public void onAccuracyChanged(Sensor sensor, int accuracy)
			{
				// Values other than the four SensorManager statuses match no case and leave the
				// previous icon and text in place.
				switch (accuracy)
				{
					case SensorManager.SENSOR_STATUS_UNRELIABLE:
						icon.setImageResource(R.drawable.ic_sentiment_dissatisfied_white_24dp);
						accuracyText.setText(R.string.calibration_accuracy_unreliable);
						break;
					case SensorManager.SENSOR_STATUS_ACCURACY_LOW:
						icon.setImageResource(R.drawable.ic_sentiment_neutral_white_24dp);
						accuracyText.setText(R.string.calibration_accuracy_low);
						break;
					case SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM:
						icon.setImageResource(R.drawable.ic_sentiment_satisfied_white_24dp);
						accuracyText.setText(R.string.calibration_accuracy_medium);
						break;
					case SensorManager.SENSOR_STATUS_ACCURACY_HIGH:
						icon.setImageResource(R.drawable.ic_sentiment_very_satisfied_white_24dp);
						accuracyText.setText(R.string.calibration_accuracy_high);
						break;
				}
			}
		};

		// Registration happens while the dialog is being built, so callbacks can arrive before it
		// is shown. The captured views already exist by then.
		sensor = SensorHelper.getSensor(sensorManager, Sensor.TYPE_MAGNETIC_FIELD);
		SensorHelper.registerListener(sensorManager, listener, sensor);

		// Add action buttons
		final AlertDialog.Builder builder = new AlertDialog.Builder(a)
				.setTitle(R.string.calibration_title)
				.setView(layout)
				.setPositiveButton(R.string.calibration_close, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int id)
					{
						sensorManager.unregisterListener(listener, sensor);
					}
				});
		final Dialog dialog = builder.create();

		//Start calibration animation after dialog is shown.
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				// The layout's drawable must be an AnimationDrawable, or this cast throws.
				AnimationDrawable animationDrawable = (AnimationDrawable) animation.getDrawable();
				animationDrawable.start();
		}});

		return dialog;
	}

	// Cancelling with back or an outside touch releases the listener, just as the close button
	// does. The fragment puts its own cancel listener on the dialog, so this is where it comes.
	@Override
	public void onCancel(DialogInterface dialog)
	{
		super.onCancel(dialog);
		sensorManager.unregisterListener(listener, sensor);
	}

	// A rotation rebuilds the dialog with a new listener, so the old one is released here
	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		sensorManager.unregisterListener(listener, sensor);
	}
}
