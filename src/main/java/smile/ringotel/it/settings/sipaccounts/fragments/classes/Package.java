package smile.ringotel.it.settings.sipaccounts.fragments.classes;

import java.io.Serializable;
import java.util.Map;

import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;

public class Package implements Serializable {
    static final long serialVersionUID = 2385198523581235019L;
    public String id; // id - строка, id пакета или -1 для пустого
    public String name; // name - строка, имя пакета или строка выбора тарифа
    public String tariff; //tariff - строка с данными о тарифе

    /**
     * The no-argument constructor builds the placeholder entry. Its id "-1" marks it as empty, and
     * its name is the tariff-choice prompt shown in the menu.
     */
    public Package() {
        id = "-1";
        name = MobileApplication.getInstance().getResources().getString(R.string.sip_choice_tariff);
    }
    public Package (Map<String,?> trunk_info) {
        this.id = (String) trunk_info.get("package_id");
        this.name = (String) trunk_info.get("package_name");
        // The "tariff" key must be present. Its value may be of any type, because toString() is
        // used instead of a cast.
        this.tariff = trunk_info.get("tariff").toString();
    }
    /**
     * The name is displayed in the menu
     * @return name
     */
    @Override
    public String toString() {
        return name;
    }
    /**
     * This matches by id only. It overloads rather than overrides Object.equals, so collections
     * that call equals(Object) do not use it.
     */
    public boolean equals(String item) {
        return item.equals(this.id);
    }
}
