/*
 * Joins the strings from the "msg" extra with a blank line between entries and shows them in a
 * single text view.
 */
package com.galravia.voice;

import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.widget.AppCompatTextView;

import java.util.ArrayList;

/**
 * Shows the messages of one saved chat ("msg").
 */
public class ChatTempReadMessageActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_temp_read_message);
        // The unchecked cast requires the sender to have put an ArrayList of strings under "msg".
        ArrayList<String> messages = (ArrayList<String>) getIntent().getSerializableExtra("msg");
        ((AppCompatTextView) findViewById(R.id.msg_text)).setText(TextUtils.join("\n\n", messages));
    }
}
