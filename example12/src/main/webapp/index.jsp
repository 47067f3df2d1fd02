<%@ taglib uri="http://java.sun.com/jsf/core" prefix="f" %>
<%@ taglib uri="http://java.sun.com/jsf/html" prefix="h" %>
<html><body><f:view>
  <p>Greeting: <h:outputText value="#{greeter.greeting}"/></p>
</f:view></body></html>
