/*
 * Tests the saved-chat list, which reads one JSON file per chat from the chat folder in the cache.
 * An empty folder shows the empty view. Saved chats are listed, deleted through a confirm dialog,
 * and opened into ChatTempReadMessageActivity. OkDownload is released after each test so the next
 * application can set it again.
 */
package com.galravia.voice;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileWriter;

import unnamed.JsonCacheStore;

@RunWith(RobolectricTestRunner.class)
public class ChatHistoryListTest {

    @After
    public void releaseOkDownload() {
        TestHost.releaseOkDownload();
    }

    private ChatHistoryListActivity open() {
        ChatHistoryListActivity activity = Robolectric.buildActivity(ChatHistoryListActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private View row(ChatHistoryListActivity activity, int id) {
        // Always returns a view from the row at adapter position 0, so repeated deletes act on
        // whichever chat is listed first.
        return ((RecyclerView) activity.findViewById(R.id.recycler_view)).findViewHolderForAdapterPosition(0).itemView.findViewById(id);
    }

    @Test
    public void emptyHistoryShowsTheEmptyView() {
        ChatHistoryListActivity activity = open();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_view).getVisibility());
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
    }

    @Test
    public void savedChatsAreListedDeletedAndOpened() throws Exception {
        File dir = new File(VoiceApplication.getInstance().getCacheDir(), "chat");
        dir.mkdirs();
        String[][] chats = {{"Hi", "Hello, how can I help?"}, {"Tell me a story", "Once upon a time"}, {"Bye", "Goodbye"}};
        for (int i = 0; i < chats.length; i++) {
            // Each file holds the shape the store reads: a chatGptMessageArrayList holding a
            // question, then an answer.
            try (FileWriter out = new FileWriter(new File(dir, "chat" + i))) {
                out.write("{\"chatGptMessageArrayList\":[\"" + chats[i][0] + "\",\"" + chats[i][1] + "\"]}");
            }
        }
        ChatHistoryListActivity activity = open();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals(View.GONE, activity.findViewById(R.id.empty_view).getVisibility());
        // Each confirmed delete removes the file of the row it was asked on.
        for (int deleted = 1; deleted <= 2; deleted++) {
            row(activity, R.id.delete_btn).performClick();
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // The adapter and the folder both shrink by one per confirmed delete, to 2 and then 1.
            assertEquals(3 - deleted, list.getAdapter().getItemCount());
            assertEquals(3 - deleted, dir.listFiles().length);
        }
        // The one file left is read back and must match the first listed item.
        SaveHistoryInfo left = JsonCacheStore.INSTANCE.readHistory(dir.listFiles()[0].getPath());
        assertEquals(left.chatGptMessageArrayList, activity.historyItems.get(0).chatGptMessageArrayList);

        // Opening a chat finishes the list, and the reader shows the messages joined by a blank
        // line.
        row(activity, R.id.magic_button).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertTrue(activity.isFinishing());
        ChatTempReadMessageActivity reader = Robolectric.buildActivity(ChatTempReadMessageActivity.class, intent).setup().get();
        assertEquals(String.join("\n\n", left.chatGptMessageArrayList), ((TextView) reader.findViewById(R.id.msg_text)).getText().toString());
    }
}
