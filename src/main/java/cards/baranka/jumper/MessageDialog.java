/*
 * Shows a one-button information dialog whose text depends on a single flag. newInstance puts the
 * flag into the fragment arguments, and onCreateView reads it back. It then shows either an error
 * message with a colored title or an explanation of how the service works. The button only
 * dismisses the dialog.
 */
package cards.baranka.jumper;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import cards.baranka.R;

public class MessageDialog extends DialogFragment {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set in onCreate because the style has to be chosen before the dialog is created.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.ProgressDialogTheme);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with no parent, so layout params on the root of fragment_dialog are ignored.
        View contentView = getActivity().getLayoutInflater().inflate(R.layout.fragment_dialog, null);
        TextView title = contentView.findViewById(R.id.title);
        TextView description = contentView.findViewById(R.id.description);
        Button okBtn = contentView.findViewById(R.id.okBtn);
        // Needs the arguments bundle, so the fragment must be built through newInstance; without
        // it getArguments returns null.
        boolean error = getArguments().getBoolean("isError");
        if (error) {
            title.setTextColor(getResources().getColor(R.color.colorErrorTextRed));
            title.setText("Сервис недоступен");
            description.setText("Оплатите пользование сервисом.");
        } else {
            title.setText("Как это работает");
            description.setText("Работайте во всех агрегаторах одновременно без необходимости вручную переключаться между приложениями или устройствами. \n\n" +
                    "При принятии заказов в одном агрегаторе, в других система переведет вас в статус \"Занят\". При завершении заказа, вы вновь автоматически выйдете на линию во всех агрегаторах.\n");
        }
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return contentView;
    }



    /**
     * Arguments survive fragment recreation, which a constructor parameter would not.
     */
    public static MessageDialog newInstance(boolean error) {

        Bundle args = new Bundle();
        args.putBoolean("isError", error);
        MessageDialog fragment = new MessageDialog();
        fragment.setArguments(args);
        return fragment;
    }
}
