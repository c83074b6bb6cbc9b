package ru.selrilor.cinema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import ru.selrilor.voipcall.ServerApi;

@RunWith(RobolectricTestRunner.class)
public class BubbleActivityTest {
  static Intent bubble(String url) {
    return new Intent(RuntimeEnvironment.getApplication(), BubbleActivity.class).setData(Uri.parse(url));
  }

  @Test
  public void loadsTheChatPageOnlyForAValidChatId() {
    BubbleActivity bubble = Robolectric.buildActivity(BubbleActivity.class, bubble("https://x/?chat=abc")).setup().get();
    WebView page = (WebView) ((ViewGroup) bubble.findViewById(android.R.id.content)).getChildAt(0);
    assertEquals(ServerApi.origin(bubble) + "/lk/messages?chat=abc&embed=bubble", shadowOf(page).getLastLoadedUrl());
    assertTrue(Robolectric.buildActivity(BubbleActivity.class, bubble("https://x/?chat=a/b")).setup().get().isFinishing());
  }
}
