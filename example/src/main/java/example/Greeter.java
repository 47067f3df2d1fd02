package example;

import javax.annotation.PostConstruct;

/**
 * The session bean of faces-config.xml: greeting is its managed property, origin is set when it
 * is initialized.
 */
public class Greeter {

  private String greeting;

  private String origin;

  @PostConstruct
  public void init() {
    // ExampleTest rewrites this literal to "second". Its reload test passes only if post-construct
    // runs again on the existing bean.
    origin = "first";
  }

  public String getGreeting() {
    return greeting;
  }

  public void setGreeting(String greeting) {
    this.greeting = greeting;
  }

  public String getOrigin() {
    return origin;
  }

  /**
   * Differs per instance, not per state, so tests can tell whether the same object survived a
   * reload.
   */
  public String getId() {
    return Integer.toHexString(System.identityHashCode(this));
  }
}
