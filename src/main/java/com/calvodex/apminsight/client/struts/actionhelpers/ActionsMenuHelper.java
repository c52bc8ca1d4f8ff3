package com.calvodex.apminsight.client.struts.actionhelpers;

import com.calvodex.apminsight.server.I18NHandlerApi;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The action menu of the screens: one link per screen action (struts-config.xml), with its
 * display name.
 */
public class ActionsMenuHelper {

    /** i18n key of the link name -> action path. */
    private static final String[][] ACTIONS = {
            { "apminsight.menu.home", "home.do" },
            { "apminsight.menu.overview", "overview.do" },
            { "apminsight.menu.jvm", "jvm.do" },
            { "apminsight.menu.traces", "traces.do" },
            { "apminsight.menu.agentsettings", "agentsettings.do" },
    };

    private ActionsMenuHelper() {
    }

    /** Each link as {"name": display name, "action": action path}, in menu order. */
    public static List<Map<String, String>> getActionLinks() {
        List<Map<String, String>> links = new ArrayList<>();
        // The order of ACTIONS is the menu order. LinkedHashMap keeps "name" ahead of "action".
        for (String[] action : ACTIONS) {
            Map<String, String> link = new LinkedHashMap<>();
            // Display names are looked up on each call and are not stored in ACTIONS.
            link.put("name", I18NHandlerApi.getString(action[0]));
            link.put("action", action[1]);
            links.add(link);
        }
        return links;
    }
}
