// Stand-in for the real document server: the starting data of StandInFileroServer, read from
// /standin-data.xml, whose lists hold the web service's own types (field definitions via xsi:type).
package de.bellero.filero.standin;

import com.filero4.jaxws.ArchiveDescType;
import com.filero4.jaxws.ClassDefinitionType;
import com.filero4.jaxws.GroupType;
import com.filero4.jaxws.ObjectFactory;
import com.filero4.jaxws.ReportWeaverTemplateType;
import com.filero4.jaxws.UserDefType;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlValue;

@XmlRootElement(name = "standInData")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlSeeAlso(ObjectFactory.class)
class StandInData {

  /** The class of the records that AddDocument makes, with its title attribute and content stream. */
  @XmlAttribute
  String documentClass;
  @XmlAttribute
  String documentTitle;
  @XmlAttribute
  String documentContent;

  @XmlElement(name = "class")
  List<ClassDefinitionType> classes = new ArrayList<>();
  /** Parents before children; the paths are computed from the names. */
  @XmlElement(name = "archive")
  List<ArchiveDescType> archives = new ArrayList<>();
  /** With their passwords. */
  @XmlElement(name = "user")
  List<UserDefType> users = new ArrayList<>();
  /** Members by user id; their display values are computed. */
  @XmlElement(name = "group")
  List<GroupType> groups = new ArrayList<>();
  @XmlElement(name = "report")
  List<ReportWeaverTemplateType> reports = new ArrayList<>();
  @XmlElement(name = "message")
  List<Message> messages = new ArrayList<>();

  /** A status the server reports: its code and its texts by language tag, English first. */
  @XmlAccessorType(XmlAccessType.FIELD)
  static class Message {
    @XmlAttribute
    String id;
    @XmlAttribute
    long code;
    @XmlElement(name = "text")
    List<Text> texts = new ArrayList<>();
  }

  @XmlAccessorType(XmlAccessType.FIELD)
  static class Text {
    @XmlAttribute
    String lang;
    @XmlValue
    String text;
  }
}
