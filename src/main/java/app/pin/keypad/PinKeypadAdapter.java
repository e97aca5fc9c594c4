/*
 * Grid adapter that turns a list of PinKey cells into keypad buttons and builds the entered PIN in
 * the shared LoginRefHolder. Blank cells (type 0) are disabled and hidden, and other cells show
 * their digit, or "C" for values of 10 or more. Each digit press adds to pinInput.name, reports
 * the new text through ref.onInputChanged, and calls ref.onPinUnlocked as soon as the text equals
 * the PIN code in the login logic's user info.
 */
package app.pin.keypad;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;

import app.welvorix.callback.LoginRefHolder;
import app.util.AppUtils;

import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.core.logic.LoginLogic;
import com.veldevo.welvorix.core.userdata.UserInfo;

import java.util.List;

public class PinKeypadAdapter extends ArrayAdapter<PinKey>
{
	public LoginRefHolder pinInput;

	public LayoutInflater inflater;

	public PinKeypadAdapter(Context context, int resourceId, List<PinKey> list, LoginRefHolder pinInput)
	{
		super(context, resourceId, list);
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.pinInput = pinInput;
	}

	@Override
	public boolean isEnabled(int position)
	{
		// Type 0 cells return false, so the grid ignores taps on blank positions.
		return getItem(position).type != 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		PinKey key = getItem(position);

		final KeypadViewHolder holder;
		// A recycled view reuses its tagged holder; a view without a tag is inflated again and
		// tagged.
		if (convertView != null
				&& convertView.getTag() != null)
		{
			holder = (KeypadViewHolder) convertView.getTag();
		} else
		{
			convertView = inflater.inflate(R.layout.pin_input_gridview, null);
			holder = new KeypadViewHolder();
			holder.button = (Button) convertView.findViewById(R.id.inputButton);
			convertView.setTag(holder);
		}

		if (key.type != 0)
		{
			// Keys with a value of 10 or more act as the clear key
			final boolean clear = key.value >= 10;
			final String captured = clear ? "C" : AppUtils.newBuilderWith("").append(key.value).toString();
			holder.button.setText(captured);
			holder.button.setVisibility(View.VISIBLE);
			holder.button.setEnabled(true);
			// A new listener is set on every bind, so a recycled button always acts on the key it
			// now shows.
			holder.button.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					if (pinInput != null)
					{
						if (clear)
						{
							pinInput.name = "";
							if (pinInput.ref != null)
							{
								pinInput.ref.onInputChanged("");
							}
						}
						else
						{
							String value = captured;
							// Input is capped at 10 characters: with 9 entered one more digit is
							// added, and with 10 the press is ignored.
							if (pinInput.name.length() + value.length() <= 10)
							{
								pinInput.name = AppUtils.appendTwoStrings(new StringBuilder(),
										pinInput.name, value);
								if (pinInput.ref != null)
								{
									pinInput.ref.onInputChanged(pinInput.name);
								}
								// Notify once the entered code equals the stored PIN
								if (pinInput.ref != null)
								{
									LoginLogic loginLogic = pinInput.loginLogic;
									if (loginLogic != null)
									{
										UserInfo info = loginLogic.getUserInfo();
										if (info != null)
										{
											if (info.getPinLockCode().equals(pinInput.name))
											{
												pinInput.ref.onPinUnlocked();
											}
										}
									}
								}
							}
						}
					}
				}
			});
			holder.button.setBackgroundResource(R.drawable.pin_input_ripple);
		}
		else
		{
			// Blank cells keep their place in the grid but stay invisible and disabled.
			holder.button.setVisibility(View.INVISIBLE);
			holder.button.setEnabled(false);
		}

		return convertView;
	}

	public static class KeypadViewHolder
	{
		public Button button;
	}
}
