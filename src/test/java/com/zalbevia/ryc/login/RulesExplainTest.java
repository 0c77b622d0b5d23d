/*
 * Opens RulesExplainActivity once for each of three document names. For each one it checks that
 * the toolbar title equals the name and that the WebView last loaded a file URL ending in .html.
 * It then reads that file as UTF-8 and expects the name inside a paragraph tag.
 */
package com.zalbevia.ryc.login;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.webkit.WebView;

import com.zalbevia.ryc.R;
import com.zalbevia.ryc.RulesExplainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RulesExplainTest {

    @Test
    public void showsTheNamedDocumentAsHtml() throws Exception {
        // 每份文档的标题即页面名称
        for (String name : new String[]{"充值协议", "注册协议", "充电免停优惠说明"}) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), RulesExplainActivity.class).putExtra("name", name);
            RulesExplainActivity a = Robolectric.buildActivity(RulesExplainActivity.class, intent).setup().get();
            assertEquals(name, ((Toolbar) a.findViewById(R.id.toolbar)).getTitle().toString());
            String url = shadowOf((WebView) a.findViewById(R.id.content)).getLastLoadedUrl();
            assertTrue(url, url.startsWith("file:///") && url.endsWith(".html"));
            String html = new String(Files.readAllBytes(Paths.get(url.substring("file:///".length()))), StandardCharsets.UTF_8);
            assertTrue(html, html.contains("<p>" + name + "</p>"));
        }
    }
}
