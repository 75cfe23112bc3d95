package ai.elnelin;

import com.jayway.jsonpath.Configuration;
import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.Option;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * JsonModifier is a class that processes a source JSON document and an experiment allocation response JSON document,
 * and applies modifications to the source JSON document based on the allocation response. It supports inserting new
 * values, updating existing values, and handling analytics based on the provided selectors. The class also provides
 * methods for interpolating values within templates and nested maps.
 * It uses JsonPath for querying and modifying JSON documents, and provides utility methods
 * for string interpolation and handling nested structures.
 */
public class JsonModifier {

  public static String getVersion() {
    return "1.5";
  }

  /**
   * Processes the source JSON document and applies modifications based on the provided
   * allocation response JSON document. It handles inserting new values, updating existing
   * values, and processing analytics based on the provided selectors.
   *
   * @param sourceJson The original source JSON document as a string.
   * @param elnelinAllocationResponseJson The allocation response JSON document as a string.
   * @param experimentName The name of the experiment to be processed.
   * @param elnelinEnv The environment in which the experiment is running.
   * @return The modified source JSON document as a string.
   */
  public static String modify(String sourceJson, String elnelinAllocationResponseJson, String experimentName, String elnelinEnv) {
    // Suppressed exceptions make a path that finds nothing return an empty result instead of
    // throwing. Every read is returned as a list, which is why the reads below are taken as lists.
    Configuration conf = Configuration.defaultConfiguration()
            .addOptions(Option.SUPPRESS_EXCEPTIONS, Option.ALWAYS_RETURN_LIST);

    DocumentContext jsonContext = JsonPath.using(conf).parse(sourceJson);
    DocumentContext allocationContext = JsonPath.using(conf).parse(elnelinAllocationResponseJson);

    // The experiment name is pasted into the filter as it stands, so it has to be a plain property
    // key for the path to parse.
    String selector = "$.[?(@.genome.appPages." + experimentName + ")]"; // Define your JSONPath expression

    // Apply the selector to get the experiment objects that contain the named app page
    List<Map<String, Object>> experiments = allocationContext.read(selector);

    if (experiments.isEmpty()) {
      return sourceJson;
    }

    // When several allocations carry this app page, only the first one's ordinal, group and ids
    // are used for interpolation.
    Map<String, Object> experiment = experiments.get(0); // Only the first matching experiment is used

    // The allocation must carry an integer "ordinal", because it is dereferenced below.
    Integer ordinalInt = (Integer) experiment.get("ordinal");
    String groupId = (String) experiment.get("group_id");

    String ordinal = ordinalInt.toString();

    String uid = (String) experiment.get("uid");
    String cid = (String) experiment.get("cid");
    String eid = (String) experiment.get("eid");

    // log the values
    System.out.println("ordinal: " + ordinal);
    System.out.println("group_id: " + groupId);
    System.out.println("elnelinEnv: " + elnelinEnv);
    System.out.println("uid: " + uid);
    System.out.println("cid: " + cid);
    System.out.println("eid: " + eid);
    System.out.println("something");

    // Map for the global interpolation values
    Map<String, Object> globalValues = new HashMap<>();
    globalValues.put("ordinal", ordinal);
    globalValues.put("group_id", groupId);
    globalValues.put("elnelinEnv", elnelinEnv);

    globalValues.put("uid", uid);
    globalValues.put("cid", cid);
    globalValues.put("eid", eid);


    // Apply the update/insert actions and analytics nodes of each app page entry
    List<Map<String, Object>> experimentNameAppPage = allocationContext.read("$..genome.appPages." + experimentName);

    for (Map<String, Object> experimentObject : experimentNameAppPage) {
      for (Map.Entry<String, Object> entry : experimentObject.entrySet()) {
        boolean analyticsProcessed = false;
        System.out.println("Processing: " + entry.getKey());

        // Each app page entry must be a map. It may hold "selector", "actions" and
        // "analytics-selector".
        Map<String, Object> item = (Map<String, Object>) entry.getValue();

        String objectSelector = (String) item.get("selector");
        Map<String, Object> actions = (Map<String, Object>) item.get("actions");

        // perform actions if available
        if (actions != null) {
          // log the selector and actions
          System.out.println("Selector: " + objectSelector);
          System.out.println("Actions: " + actions);

          List<Map<String, Object>> updates = (List<Map<String, Object>>) actions.get("update");

          if (updates != null) {
            for (Map<String, Object> update : updates) {
              String attributeSelector = (String) update.get("selector");
              String newValue = (String) update.get("value");

              newValue = interpolate(newValue, globalValues);

              System.out.println("Update Action Selector: " + attributeSelector);
              System.out.println("Update Action Value: " + newValue);

              // The source is read again for every update, so a later update sees the result of
              // earlier ones.
              List<Object> jsonObjects = jsonContext.read(objectSelector);
              if (jsonObjects != null) {
                for (Object jsonObject : jsonObjects) {
                  // Each matched object is edited in place: the context wraps the object itself.
                  DocumentContext objectContext = JsonPath.using(conf).parse(jsonObject);
                  objectContext.set(attributeSelector, newValue);
                }
              }
            }
          }

          // Handle "actions": {"insert": [{ "value": {
          List<Map<String, Object>> inserts = (List<Map<String, Object>>) actions.get("insert");

          if (inserts != null) {
            for (Map<String, Object> insert : inserts) {
              /* Log globalValues */
              for (Map.Entry<String, Object> gv : globalValues.entrySet()) {
                String key = gv.getKey();
                Object value = gv.getValue();
                System.out.println("Key: " + key + ", Value: " + value);
              }

              // An insert value must be a JSON object; its keys become keys of each matched
              // object.
              Map<String, Object> newValueMap = (Map<String, Object>) insert.get("value");
              // This rewrites the allocation's own value map in place.
              newValueMap = interpolateNested(newValueMap, globalValues);

              List<Object> jsonObjects = jsonContext.read(objectSelector);
              if (jsonObjects != null) {
                for (Object jsonObject : jsonObjects) {
                  DocumentContext objectContext = JsonPath.using(conf).parse(jsonObject);
                  for (Map.Entry<String, Object> insertEntry : newValueMap.entrySet()) {
                    // Put at the root adds the key, or replaces it if present.
                    objectContext.put("$", insertEntry.getKey(), insertEntry.getValue());
                  }
                }
              }
            }
          }
        }

        // always insert the analytics nodes if an analytics selector is available

        // Define the JSON as a string
        String analysisNodesToAddString = "{\n" +
                "    \"vzdl.target.multivariantTest\": \"Combination_${ordinal}:${group_id}\",\n" +
                "    \"vzdl.target.multivariantTest.list1\": \"Elnelin_Combo_${ordinal}:${group_id}\",\n" +
                "    \"multivariateFeedback\": {\n" +
                "        \"elnelin\": {\n" +
                "            \"uid\": \"${uid}\",\n" +
                "            \"cid\": \"${cid}\",\n" +
                "            \"eid\": \"${eid}\"\n" +
                "        }\n" +
                "    }\n" +
                "}";


        // Parse the string and read from the root
        Map<String, Object> analysisNodesToAdd = JsonPath.parse(analysisNodesToAddString)
                .read("$"); // This reads from the root

        // The template map is parsed fresh for every entry, so interpolating it in place never
        // leaks values into another entry.
        Map<String, Object> newValueMapSubst = interpolateNested(analysisNodesToAdd, globalValues);

        // get analytics selector
        String analyticsSelector = (String) item.get("analytics-selector");

        // Analytics nodes are added whether or not the entry has actions, but only when it names
        // an analytics selector.
        if (analyticsSelector != null && !analyticsProcessed) {
          analyticsProcessed = true;
          List<Object> jsonObjects = jsonContext.read(analyticsSelector);
          if (jsonObjects != null) {
            for (Object jsonObject : jsonObjects) {
              DocumentContext analyticsObjectContext = JsonPath.using(conf).parse(jsonObject);
              for (Map.Entry<String, Object> analyticsEntry : newValueMapSubst.entrySet()) {
                analyticsObjectContext.put("$", analyticsEntry.getKey(), analyticsEntry.getValue());
              }
            }
          }
        }
      }
    }


    // Convert the updated JSON back to a string
    return jsonContext.jsonString();
  }

  /**
   * To handle value placeholders like ${ordinal}, ${group_id}, etc., in newValue.
   * Each placeholder is replaced by the string form of the matching value.
   *
   * @param template The template string containing placeholders.
   * @param values The map of values to interpolate into the template.
   * @return The interpolated string with placeholders replaced by their corresponding values.
   */
  public static String interpolate(String template, Map<String, Object> values) {
    // Placeholders with no matching key are left as they are. For example,
    // "Combination_${ordinal}:${group_id}" with ordinal "3" and group_id "g1" becomes
    // "Combination_3:g1".
    String result = template;
    for (Map.Entry<String, Object> entry : values.entrySet()) {
      String placeholder = String.format("${%s}", entry.getKey());
      // String.replace is literal, so keys are not treated as regular expressions.
      result = result.replace(placeholder, String.valueOf(entry.getValue()));
    }
    return result;
  }

  /**
   * Recursively interpolates placeholders in a nested map of values.
   * It handles both string values and nested maps, replacing placeholders with their corresponding values.
   *
   * @param map The nested map containing values that may include placeholders.
   * @param values The map of values to interpolate into the nested map.
   * @return The modified map with placeholders replaced by their corresponding values.
   */
  public static Map<String, Object> interpolateNested(Map<String, Object> map, Map<String, Object> values) {
    // Replacing the value of an existing key is not a structural change, so updating the map while
    // iterating its entry set is allowed. Lists and other non-string values are left untouched.
    for (Map.Entry<String, Object> entry : map.entrySet()) {
      Object value = entry.getValue();
      if (value instanceof String) {
        map.put(entry.getKey(), interpolate((String) value, values));
      } else if (value instanceof Map) {
        map.put(entry.getKey(), interpolateNested((Map<String, Object>) value, values));
      }
    }
    return map;
  }
}
