package tr.melvilia.msign.client.api.domain;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * SignArt tarafında bir kullanıcının bilgilerini tutan ve aktarmak için kullanılan Poko sınıfı.
 *
 */
public class SignArtUser {

  private int userNo;

  private List attributes = new LinkedList();

  private Map idAttributes;

  public SignArtUser() {
  }

  public int getUserNo() {
    return userNo;
  }

  public void setUserNo(int userNo) {
    this.userNo = userNo;
  }

  /**
   * Built from attributes on the first call and then cached until addAttribute changes the
   * attributes.
   */
  public Map getIdAttributes() {
    if (idAttributes != null) {
      return idAttributes;
    }
    Map attrs = new HashMap();
    SignArtUserAttribute userAttr;
    for (Iterator iterator = attributes.iterator(); iterator.hasNext(); ) {
      userAttr = (SignArtUserAttribute) iterator.next();
      attrs.put(userAttr.getAttribute(), userAttr.getAttrValue());
    }
    this.idAttributes = attrs;
    return idAttributes;
  }

  public List getAttributes() {
    return attributes;
  }

  /**
   * Remove before add because equals compares attribute names only. An existing entry with the
   * same name is replaced and moves to the end of the list.
   */
  public void addAttribute(SignArtUserAttribute userAttr) {
    this.attributes.remove(userAttr);
    this.attributes.add(userAttr);
    this.idAttributes = null;
  }
}
