import ai.elnelin.JsonModifier;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Applies an experiment's app-page entries from an allocation response to a source JSON document
 * and prints the result.
 * Arguments: source JSON file, allocation response file, experiment name, environment.
 */
public class Example {
  /**
   * args[2] picks the appPages key, args[3] fills ${elnelinEnv}; fewer than four arguments throws
   * before any output.
   */
  public static void main(String[] args) throws Exception {
    String sourceJson = Files.readString(Path.of(args[0]));
    String allocationJson = Files.readString(Path.of(args[1]));
    System.out.println(JsonModifier.modify(sourceJson, allocationJson, args[2], args[3]));
  }
}
