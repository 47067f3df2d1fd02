package example;

import java.util.Map;

import javax.faces.event.PhaseEvent;
import javax.faces.event.PhaseId;
import javax.faces.event.PhaseListener;

/**
 * Counts the phases of the current request in the request attribute phases.
 */
public class PhaseCounter implements PhaseListener {

  public void beforePhase(PhaseEvent event) {
    Map<String, Object> request = event.getFacesContext().getExternalContext().getRequestMap();
    Integer n = (Integer) request.get("phases");
    // The request map is new for each request, so the count starts again at 1 on every request.
    request.put("phases", n == null ? 1 : n + 1);
  }

  public void afterPhase(PhaseEvent event) {
  }

  public PhaseId getPhaseId() {
    // ANY_PHASE makes beforePhase run once for every phase of the lifecycle.
    return PhaseId.ANY_PHASE;
  }
}
