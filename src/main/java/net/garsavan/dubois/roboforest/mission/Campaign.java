/*
 * Reads the campaign list from an XML resource, turns each mission entry into a Mission through
 * Mission.decode, and numbers the missions so they can be looked up by id. init must run before
 * next, getMission, getCampaign or getScenario, because they all read the static campaign array
 * and the id map that init fills. Ids encode position: campaign k, counted from 1, gives its
 * missions the ids k*100+1, k*100+2 and so on, so the first mission of the first campaign is 101.
 */
package net.garsavan.dubois.roboforest.mission;

import android.content.Context;
import android.content.res.XmlResourceParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.garsavan.dubois.roboforest.R;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Campaign {
    public static Campaign[] campaign;
    /**
     * Maps each mission id to its mission and is filled by init, which also writes each id back
     * into the Mission's id field.
     */
    public static Map<Integer, Mission> map;
    public static final int first = 101;

	private static boolean loaded = false;

    public String title;
    public List<Mission> mission;

    public static void init(Context context) {
        if (!loaded) {
			campaign = load(context).toArray(new Campaign[0]);
            map = new HashMap<>();
            int idc = 0;
            for (Campaign c : campaign) {
                idc++;
                // Numbering restarts at the hundreds of each campaign, so the second campaign's
                // missions get 201, 202 and so on. A campaign with 100 or more missions reaches
                // into the next campaign's range.
                int id = idc * 100;
                for (Mission m : c.mission) {
                    id++;
                    m.id = id;
                    map.put(id, m);
                }
            }
        }
    }

    /**
     * Returns the mission id after id, and -1 gives the first mission, 101. Otherwise it tries the
     * next id in the same campaign, so 103 gives 104 if 104 exists. Failing that it tries the
     * first mission of the next campaign, so 103 gives (1+1)*100+1 = 201. If that is missing too
     * it returns id itself, so the last mission maps to itself.
     */
    public static int next(int id) {
        int result;
        if (id == -1) {
            result = first;
        } else {
            result = id + 1;
            if (!map.containsKey(result)) {
                result = (id / 100 + 1) * 100 + 1;
                if (!map.containsKey(result)) {
                    result = id;
                }
            }
        }
        return result;
    }

    private Campaign(String title, List<Mission> mission) {
        this.title = title;
        this.mission = mission;
    }

    @Override
    public String toString() {
        return title;
    }

    /**
     * Walks the parser events, keeping the latest TEXT and storing it in the field named by each
     * closing tag. A closing mission tag joins those fields into the
     * map#name/description/victory/constraint form that Mission.decode reads. A closing campaign
     * tag wraps the missions gathered since the previous one. Field values are not reset between
     * missions, so a mission that lacks a tag reuses the previous mission's value.
     */
    private static List<Campaign> load(Context context) {
        List<Campaign> result = new ArrayList<>();
        List<Mission> missions = new ArrayList<>();
        String text = null;
        String map = null;
        String title = null;
        String name = null;
        String description = null;
        String constraint = null;
        String victory = null;

        XmlResourceParser xpp = context.getResources().getXml(R.xml.campaigns);

        try {
            xpp.next();
            int eventType = xpp.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {

                switch (eventType) {
                    case XmlPullParser.END_TAG:
                        if ("title".equals(xpp.getName())) {
                            title = text;
                        } else if ("name".equals(xpp.getName())) {
                            name = text;
                        } else if ("map".equals(xpp.getName())) {
                            map = text;
                        } else if ("description".equals(xpp.getName())) {
                            description = text;
                        } else if ("constraint".equals(xpp.getName())) {
                            constraint = text;
                        } else if ("victory".equals(xpp.getName())) {
                            victory = text;
                        } else if ("mission".equals(xpp.getName())) {
                            String missionString = map + "#" + name + "/" + description + "/" + victory + "/" + constraint;
                            Mission mission = Mission.decode(context, missionString);
                            // a map that decodes to no mission is left out
                            if (mission != null) {
                                missions.add(mission);
                            }
                        } else if ("campaign".equals(xpp.getName())) {
                            result.add(new Campaign(title, missions));
                            missions = new ArrayList<>();
                        }
                        // Cleared after every closing tag so that an element with no text stores
                        // an empty string rather than the text of the element before it.
                        text = "";
                        break;
                    case XmlPullParser.TEXT:
                        text = xpp.getText();
                        break;
                }
                eventType = xpp.next();
            }
        } catch (XmlPullParserException | IOException e) {
            // On a parse or read error, the campaigns completed before the error are still
            // returned.
            e.printStackTrace();
        } finally {
            xpp.close();
        }
        return result;
    }

    public static Mission getMission(int missionId) {
        return map.get(missionId);
    }

    /**
     * c is a zero-based array index, unlike the campaign number inside mission ids, which is
     * counted from 1.
     */
    public static Campaign getCampaign(int c) {
        return campaign[c];
    }

    public static Scenario getScenario(int id) {
        Mission mission = getMission(id);
        return mission == null ? null : mission.scenario;
    }
}
