package smile.ringotel.it.settings.sipaccounts.fragments.classes;

import java.io.Serializable;

/**
 * A trunk of a SIP account. The lists hold the trunks themselves as Maps; the view holders only
 * keep a field of this type.
 */
public class Trunk implements Serializable {
    static final long serialVersionUID = 2385198523581235021L;
}
