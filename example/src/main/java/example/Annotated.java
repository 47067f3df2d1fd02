package example;

import javax.faces.bean.ManagedBean;

/**
 * Found only by the annotation scan of the host's class directories.
 */
@ManagedBean(name = "annotated")
public class Annotated {

  /**
   * AnnotationScanTest expects this text on index.xhtml as "Annotated: annotated bean".
   */
  public String getMessage() {
    return "annotated bean";
  }
}
