/*
 * Holds one entry of a selectable header list: an id, a display name and a country. They come from
 * a trunk info map, or the no-arg constructor sets the placeholder id "-1" and the localized
 * create-account text. A Provider can be attached afterwards through setProvider.
 */
package smile.ringotel.it.settings.sipaccounts.fragments.classes;

import java.io.Serializable;
import java.util.Map;

import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;

public class ProviderHeader implements Serializable {
    static final long serialVersionUID = 2385198523581235019L;
    public String id; // id строка или -1 для пустой
    public String name; // имя
    public String country; // country - строка с названием страны

    public Provider provider;

    public ProviderHeader() {
        id = "-1";
        name = MobileApplication.getInstance().getResources().getString(R.string.create_sip_accounts);
    }
    public ProviderHeader(Map<String,?> trunk_info) {
        this.id = (String) trunk_info.get("id");
        this.name = (String) trunk_info.get("name");
        this.country = (String) trunk_info.get("country");
    }

    public void setProvider(Provider provider) {
        this.provider = provider;
    }

    /**
     * The name is displayed in the menu
     * @return name
     */
    @Override
    public String toString() {
        // The placeholder shows only its name; any other header appends its country, e.g. name
        // "Main" and country "Spain" give "Main , Spain".
        return name + (id.equals("-1") ? "" : " , " + country);
    }
    public boolean equals(String item) {
        return item.equals(this.id);
    }
}
