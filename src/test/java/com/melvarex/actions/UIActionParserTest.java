package com.melvarex.actions;

import static org.junit.Assert.assertEquals;

import com.melvarex.actions.UIAction.UIActionType;

import org.junit.Test;

public class UIActionParserTest {

    @Test
    public void parsesTypeAndRenamedParameters() {
        UIAction action = UIActionParser.parseUIAction("mozzo://open_web_page_internally?identifier=rvfSearch||url=http://127.0.0.1/s");
        assertEquals(UIActionType.OPEN_WEB_PAGE_INTERNALLY, action.getActionType());
        assertEquals("rvfSearch", action.getParameterValue("action_identifier"));
        assertEquals("http://127.0.0.1/s", action.getParameterValue("action_url"));
    }

    @Test
    public void notificationLinkOpensThePlaylistOfItsIssue() {
        UIAction action = UIActionParser.parseUIAction("mozzo://open_audio_playlist_view?contentId=1001");
        assertEquals(UIActionType.OPEN_AUDIO_PLAYLIST_FROM_NOTIFICATION, action.getActionType());
        assertEquals("1001", action.getParameterValue("contentId"));
    }

    @Test
    public void unknownActionIsNone() {
        assertEquals(UIActionType.NONE, UIActionParser.parseUIAction("mozzo://nothing").getActionType());
    }
}
