/*
 * These tests pin down JsonModifier's behaviour by parsing the modified output with JsonPath and
 * reading back the edited paths. The modify tests check four things: that the allocation entry
 * carrying the experiment's page is the one applied, that its update and insert actions land at
 * each selector match, that analytics fields are stamped, and that the source comes back as-is
 * when nothing matches. The last two tests call the placeholder helpers directly on strings and
 * maps.
 */
package ai.elnelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;

public class JsonModifierTest {

  private static final String SOURCE = "{\"page\": {\"banner\": {\"title\": \"Welcome\"}}}";

  /**
   * The first entry's appPages lacks homePage, so only the ordinal 3, group g1 entry supplies
   * values; "Combination ${ordinal}" traces to "Combination 3".
   */
  private static final String ALLOCATION = "["
      + "{\"ordinal\": 1, \"group_id\": \"other\", \"uid\": \"u0\", \"cid\": \"c0\", \"eid\": \"e0\","
      + " \"genome\": {\"appPages\": {\"otherPage\": {}}}},"
      + "{\"ordinal\": 3, \"group_id\": \"g1\", \"uid\": \"u1\", \"cid\": \"c1\", \"eid\": \"e1\","
      + " \"genome\": {\"appPages\": {\"homePage\": {\"banner\": {"
      + "  \"selector\": \"$.page.banner\","
      + "  \"actions\": {"
      + "    \"update\": [{\"selector\": \"$.title\", \"value\": \"Combination ${ordinal}\"}],"
      + "    \"insert\": [{\"value\": {\"style\": {\"theme\": \"dark-${elnelinEnv}\"},"
      + "                            \"tags\": [\"${uid}\"]}}]},"
      + "  \"analytics-selector\": \"$.page.banner\"}}}}}"
      + "]";

  @Test
  public void modifyAppliesUpdateInsertAndAnalyticsOfTheAllocationThatCarriesTheExperiment() {
    DocumentContext result = JsonPath.parse(JsonModifier.modify(SOURCE, ALLOCATION, "homePage", "prod"));

    assertEquals("Combination 3", result.read("$.page.banner.title"));
    assertEquals("dark-prod", result.read("$.page.banner.style.theme"));
    // The asserted output keeps ${uid} literal inside the inserted array, while ${elnelinEnv} in
    // the inserted object became "prod".
    assertEquals(List.of("${uid}"), result.read("$.page.banner.tags"));
    // Both analytics labels combine ordinal 3 and group g1, giving "Combination_3:g1" and
    // "Elnelin_Combo_3:g1".
    assertEquals("Combination_3:g1", result.read("$.page.banner['vzdl.target.multivariantTest']"));
    assertEquals("Elnelin_Combo_3:g1", result.read("$.page.banner['vzdl.target.multivariantTest.list1']"));
    // The feedback map carries the chosen entry's uid, cid and eid, not those of the skipped
    // entry.
    assertEquals(Map.of("uid", "u1", "cid", "c1", "eid", "e1"),
        result.read("$.page.banner.multivariateFeedback.elnelin"));
  }

  @Test
  public void modifyEditsEachObjectThatASelectorMatchesOnItsOwn() {
    String source = "{\"page\": {\"cards\": [{\"title\": \"A\", \"price\": 1}, {\"title\": \"B\", \"price\": 2}]}}";
    String allocation = "[{\"ordinal\": 3, \"group_id\": \"g1\", \"uid\": \"u\", \"cid\": \"c\", \"eid\": \"e\","
        + " \"genome\": {\"appPages\": {\"homePage\": {\"cards\": {\"selector\": \"$.page.cards[*]\","
        + "  \"actions\": {\"update\": [{\"selector\": \"$.price\", \"value\": \"${ordinal}\"}],"
        + "               \"insert\": [{\"value\": {\"badge\": \"new\"}}]},"
        + "  \"analytics-selector\": \"$.page.cards[*]\"}}}}}]";

    DocumentContext result = JsonPath.parse(JsonModifier.modify(source, allocation, "homePage", "prod"));

    // The wildcard selector matches both cards; titles stay as they were, and each price becomes
    // the string "3" rather than a number.
    assertEquals(List.of("A", "B"), result.read("$.page.cards[*].title"));
    assertEquals(List.of("3", "3"), result.read("$.page.cards[*].price"));
    assertEquals(List.of("new", "new"), result.read("$.page.cards[*].badge"));
    assertEquals(List.of("Combination_3:g1", "Combination_3:g1"),
        result.read("$.page.cards[*]['vzdl.target.multivariantTest']"));
  }

  @Test
  public void modifyRunsWhenTheAllocationLacksIdsAndTheEnvironmentIsNull() {
    // This entry has no ids, group, insert or analytics-selector, so the test only shows the
    // update still applies when the environment is null.
    String allocation = "[{\"ordinal\": 3, \"genome\": {\"appPages\": {\"homePage\": {\"banner\": {"
        + "  \"selector\": \"$.page.banner\","
        + "  \"actions\": {\"update\": [{\"selector\": \"$.title\", \"value\": \"Combination ${ordinal}\"}]}}}}}}]";

    DocumentContext result = JsonPath.parse(JsonModifier.modify(SOURCE, allocation, "homePage", null));

    assertEquals("Combination 3", result.read("$.page.banner.title"));
  }

  @Test
  public void modifyReturnsTheSourceWhenNoAllocationCarriesTheExperiment() {
    // assertSame demands the very same String instance, so a miss must return the input without
    // reserializing it.
    assertSame(SOURCE, JsonModifier.modify(SOURCE, ALLOCATION, "searchPage", "prod"));
  }

  @Test
  public void interpolateReplacesKnownPlaceholdersAndLeavesUnknownOnes() {
    Map<String, Object> values = Map.of("ordinal", "3", "group_id", "g1");

    // uid is absent from values, so ${uid} stays as written.
    assertEquals("Combination_3:g1 ${uid}",
        JsonModifier.interpolate("Combination_${ordinal}:${group_id} ${uid}", values));
  }

  @Test
  public void interpolateNestedReplacesStringsAtEveryDepth() {
    // Nesting shows replacement reaches inner maps, while the non-string count 2 comes back
    // unchanged.
    Map<String, Object> inner = new HashMap<>(Map.of("eid", "${eid}"));
    Map<String, Object> map = new HashMap<>(Map.of("id", "x-${eid}", "inner", inner, "count", 2));

    Map<String, Object> result = JsonModifier.interpolateNested(map, Map.of("eid", "e1"));

    assertEquals(Map.of("id", "x-e1", "inner", Map.of("eid", "e1"), "count", 2), result);
  }
}
