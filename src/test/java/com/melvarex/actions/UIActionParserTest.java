package com.melvarex.actions;

import static org.junit.Assert.assertEquals;

import com.melvarex.actions.UIAction.UIActionType;

import org.junit.Test;

public class UIActionParserTest {

    @Test
    public void parsesTypeAndRenamedParameters() {
        // The two parameters are read back under their renamed keys, not as written.
        UIAction action = UIActionParser.parseUIAction("mozzo://open_web_page_internally?identifier=rvfSearch||url=http://127.0.0.1/s");
        assertEquals(UIActionType.OPEN_WEB_PAGE_INTERNALLY, action.getActionType());
        assertEquals("rvfSearch", action.getParameterValue("action_identifier"));
        assertEquals("http://127.0.0.1/s", action.getParameterValue("action_url"));
    }

    @Test
    public void notificationLinkOpensThePlaylistOfItsIssue() {
        // The open_audio_playlist_view name maps to the notification variant of the type, and
        // contentId keeps its own name.
        UIAction action = UIActionParser.parseUIAction("mozzo://open_audio_playlist_view?contentId=1001");
        assertEquals(UIActionType.OPEN_AUDIO_PLAYLIST_FROM_NOTIFICATION, action.getActionType());
        assertEquals("1001", action.getParameterValue("contentId"));
    }

    @Test
    public void unknownActionIsNone() {
        assertEquals(UIActionType.NONE, UIActionParser.parseUIAction("mozzo://nothing").getActionType());
    }

    @Test
    public void sendMailKeepsItsRecipient() {
        // The recipient comes back under to, unrenamed and unchanged.
        UIAction action = UIActionParser.parseUIAction("mozzo://send_mail?to=redaction@example.org");
        assertEquals(UIActionType.SEND_MAIL, action.getActionType());
        assertEquals("redaction@example.org", action.getParameterValue("to"));
    }

    @Test
    public void keysAreStrippedOnlyAtTheStartOfAParameter() {
        // The url value itself contains "?", "=", "&" and "title=". Only "||" splits parameters,
        // and a key is taken only at the start of a parameter. So the inner "title=c" stays inside
        // the url, and title comes from the second parameter, with its space and accented letter
        // kept.
        UIAction action = UIActionParser.parseUIAction(
                "mozzo://open_web_page_internally?url=http://127.0.0.1/a?return_url=b&title=c||title=Mentions légales");
        assertEquals("http://127.0.0.1/a?return_url=b&title=c", action.getParameterValue("action_url"));
        assertEquals("Mentions légales", action.getParameterValue("title"));
    }

    @Test
    public void issueAndArticleActionsCarryTheirIds() {
        // Three parameters each come back under their own unrenamed key.
        UIAction article = UIActionParser.parseUIAction("mozzo://purchase_article?contentId=1003||articleId=a1||productId=article_1003_a1");
        assertEquals(UIActionType.PURCHASE_ARTICLE, article.getActionType());
        assertEquals("a1", article.getParameterValue("articleId"));
        assertEquals("article_1003_a1", article.getParameterValue("productId"));
        // Values that are URLs keep their colons and slashes intact.
        UIAction webArticle = UIActionParser.parseUIAction("mozzo://open_web_article?feedUrl=http://127.0.0.1/rss/news.xml||articleUrl=http://127.0.0.1/web/a.html");
        assertEquals(UIActionType.OPEN_WEB_ARTICLE, webArticle.getActionType());
        assertEquals("http://127.0.0.1/rss/news.xml", webArticle.getParameterValue("feedUrl"));
        assertEquals("http://127.0.0.1/web/a.html", webArticle.getParameterValue("articleUrl"));
    }
}
