package com.evrador.ui.elements;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrador.R;
import com.evrador.controller.PreferencesHelper;
import com.evrador.controller.SentencesManager;
import com.evrador.model.Sentence;
import com.evrador.model.Transcription;

public class LayoutPopulator {

    /**
     * Add a text view to the given layout for each of the specified sentence
     * transcriptions, with the default size and color.
     */
    public static void populateTranscriptionsLayout(LinearLayout layout, Sentence sentence) {
        // The text size follows the user's sentence size preference.
        populateTranscriptionsLayout(layout, sentence, PreferencesHelper.getSentencesSizeId(),
                R.color.transcription_color, false);
    }

    /**
     * Add a text view to the given layout for each of the specified sentence
     * transcriptions, using the “sizeId” dimension and “colorId” color resources.
     * If “center” is true, text is centered.
     */
    public static void populateTranscriptionsLayout(LinearLayout layout, Sentence sentence, int sizeId, int colorId, boolean center) {
        Context context = layout.getContext();
        // Children are cleared first, so repeated calls replace rather than append. With no
        // transcriptions the layout ends up empty.
        layout.removeAllViews();
        // Show transcription views
        for(Transcription transcription: SentencesManager.getTranscriptions(sentence)) {
            LinearLayout transcriptionLayout = new LinearLayout(context);
            transcriptionLayout.setOrientation(LinearLayout.HORIZONTAL);
            transcriptionLayout.setLayoutParams(
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            transcriptionLayout.setVerticalGravity(Gravity.TOP);

            TextView transcriptionTextView = new TextView(context);
            // getDimension already returns pixels. Passing that value as sp would scale it a
            // second time.
            transcriptionTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(sizeId));
            transcriptionTextView.setTextColor(context.getColor(colorId));
            // Weight 1 makes the text view fill the row's width, so centering applies across the
            // full row.
            transcriptionTextView.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT,
                    1));

            SentencesManager.setRichTranscription(transcriptionTextView, sentence.getLanguage().getIsoCode(), transcription);

            if (center) {
                transcriptionTextView.setGravity(Gravity.CENTER);
            }
            transcriptionLayout.addView(transcriptionTextView);
            layout.addView(transcriptionLayout);
        }
    }
}
