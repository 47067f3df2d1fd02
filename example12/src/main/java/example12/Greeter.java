package example12;

/**
 * The session bean of faces-config.xml, with its managed property greeting.
 */
public class Greeter {

  /**
   * Set from the managed property in faces-config.xml, which Example12Test edits from Hello to
   * Howdy.
   */
  private String greeting;

  public String getGreeting() {
    return greeting;
  }

  public void setGreeting(String greeting) {
    this.greeting = greeting;
  }
}
