// Stand-in for the real document server: its data file's elements share the web service's namespace.
@XmlSchema(namespace = "http://jaxws.filero4.com/", elementFormDefault = XmlNsForm.QUALIFIED)
package de.bellero.filero.standin;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
