/*
 * Fragment showing the outcome of a top-up with a title, a message and a close button. show only
 * stores the texts and callback; onViewCreated copies the texts into the views, so they must be
 * stored before the view is created. Closing runs the stored callback before the inherited
 * onBackPressed.
 */
package cards.baranka.presentation.screens;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cards.baranka.R;

public class MoneyResultScreen extends Screen
{
	protected FrameLayout screen;
	protected ImageButton buttonClose;
	protected TextView textTitle;
	protected TextView textMessage;
	
	private String title = "";
	private String message = "";
	private ICallback callback;
	
	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
	                         @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.money_result, container, false);
	}
	
	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		screen = view.findViewById(R.id.screen_money_result);
		textTitle = view.findViewById(R.id.money_result_title);
		textMessage = view.findViewById(R.id.money_result_text);
		buttonClose = view.findViewById(R.id.money_result_button_close);
		// The close button goes through hide, so it also runs the callback.
		buttonClose.setOnClickListener((View v) -> hide());
		textTitle.setText(title);
		textMessage.setText(message);
	}
	
	@Override
	public void show() { }

	/**
	 * Only stores the values; calling it after the view exists does not change the displayed text.
	 */
	public void show(String title, String message, ICallback back){
		callback = back;
		this.title = title;
		this.message = message;
	}
	
	@Override
	public void hide() {
		// The callback runs first, then the inherited onBackPressed.
		if (callback != null) callback.Callback();
		onBackPressed();
	}

	@Override
	public boolean isCurrentScreenVisible() { return screen.getVisibility() == View.VISIBLE; }

	public interface ICallback{
		void Callback();
	}
}
