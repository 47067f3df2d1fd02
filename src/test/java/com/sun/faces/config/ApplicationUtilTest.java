/*
 * Checks that ApplicationUtil.getApplicationFromContext unwraps ApplicationWrapper chains to the
 * innermost Application, and that a JrApplication or null comes back unchanged. Each case passes
 * the application through a mocked FacesContext whose getApplication returns it.
 */
package com.sun.faces.config;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.mockito.Mockito.withSettings;

import com.sun.faces.application.JrApplication;

import javax.faces.application.Application;
import javax.faces.application.ApplicationWrapper;
import javax.faces.context.FacesContext;

import org.junit.Test;

public class ApplicationUtilTest {

  /**
   * A minimal wrapper whose getWrapped returns the constructor's argument.
   */
  public static class Wrapper extends ApplicationWrapper {
    private final Application wrapped;

    public Wrapper(Application wrapped) {
      this.wrapped = wrapped;
    }

    public Application getWrapped() {
      return wrapped;
    }
  }

  /**
   * A second wrapper class, so the nested case shows unwrapping follows any ApplicationWrapper
   * subclass, not one class.
   */
  public static class SubWrapper extends Wrapper {
    public SubWrapper(Application wrapped) {
      super(wrapped);
    }
  }

  private static Application appOf(Application app) {
    FacesContext context = mock(FacesContext.class);
    when(context.getApplication()).thenReturn(app);
    return ApplicationUtil.getApplicationFromContext(context);
  }

  @Test
  public void nestedWrappersAreUnwrapped() {
    Application app = mock(Application.class);
    // Two levels: SubWrapper, then Wrapper, then app; the result must be app itself.
    assertSame(app, appOf(new SubWrapper(new Wrapper(app))));
  }

  @Test
  public void jrApplicationAndNullAreReturnedAsTheyAre() {
    // The mock is both a Wrapper and a JrApplication, so this shows a JrApplication stops
    // unwrapping even though it is a wrapper; as a mock its getWrapped would return null.
    Application app = mock(Wrapper.class, withSettings().extraInterfaces(JrApplication.class));
    assertSame(app, appOf(app));
    assertNull(appOf(null));
  }
}
