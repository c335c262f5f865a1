/*
 * Fragment that inflates the loader layout shown while a top-up request is pending. Its hide calls
 * the inherited onBackPressed instead of changing visibility, and show and showCountingBills do
 * nothing.
 */
package cards.baranka.presentation.screens;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cards.baranka.R;

public class MoneyLoaderScreen extends Screen
{
	protected RelativeLayout screen;
	protected TextView countingBills;
	
	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
	                         @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.money_loader, container, false);
	}
	
	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		screen = view.findViewById(R.id.screen_money_loader);
		countingBills = view.findViewById(R.id.counting_bills);
	}
	
	@Override
	public void show() {
	
	}
	
	@Override
	public void hide() {
		// The caller's hide therefore depends on how the base class handles back presses.
		onBackPressed();
	}

	@Override
	public boolean isCurrentScreenVisible() { return screen.getVisibility() == View.VISIBLE; }
	
	public void showCountingBills()	{ }
}
