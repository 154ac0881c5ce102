/*
 * Builds the first tutorial page. It inflates fragment_tutorial_1 and sizes its image to 750 by
 * 1040. It then sets the text to size 38 with a top margin of 52 and sets line spacing from the
 * text size.
 */
package com.solvivia.damchannel.scene;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvivia.damchannel.R;
import com.solvivia.damchannel.utility.LayoutUtility;

public class TutorialFragment01 extends Fragment {

    /**
     * This ratio is multiplied by the text size to give the added line spacing.
     */
    private final float TEXT_LINE_HEIGHT = 1.6f;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        LinearLayout view = (LinearLayout) inflater.inflate(R.layout.fragment_tutorial_1, null);

        ImageView img = (ImageView) view.findViewById(R.id.img_tutorial);

        TextView txt = (TextView) view.findViewById(R.id.text_tutorial);

        LayoutUtility.convertSize(
                img,
                750, 1040);
        LayoutUtility.setTextSize(txt, 38f);

        LayoutUtility.setScaleMargins(txt, 0, 52);
        // With a multiplier of 0, each line is 1.6 times the text size; for example, 40px text
        // gives 64px lines.
        txt.setLineSpacing(txt.getTextSize() * TEXT_LINE_HEIGHT , 0);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
