package smile.ringotel.it.settings.sipaccounts.fragments.classes;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;

public class Provider implements Serializable {
    static final long serialVersionUID = 2385198523581235019L;

    public String id; // id - строка, id провайдера или -1 для пустого
    public String name; // name - строка, имя провайдера или строка создания аккаунта
    public String terms_url; // terms_url - строка, адрес условий
    public String terms_text; // terms_text - строка
    public String info_url; // info_url - строка, адрес информационной страницы

    public List numbers = new ArrayList<>(); // numbers - список номеров
    public List packages = new ArrayList<>(); // packages - список пакетов

    /**
     * Placeholder entry: id "-1" marks it as empty, and the name is the create-account prompt.
     */
    public Provider() {
        id = "-1";
        name = MobileApplication.getInstance().getResources().getString(R.string.create_sip_accounts);
    }
    public Provider (Map<String,?> trunk_info) {
        this.id = (String) trunk_info.get("provider");
        this.name = (String) trunk_info.get("name");
        this.terms_url = (String) trunk_info.get("terms_url");
        this.terms_text = (String) trunk_info.get("terms_text");
        this.info_url = (String) trunk_info.get("info_url");
        // This replaces the initial empty list with the map's list, so numbers is null when the
        // key is absent.
        this.numbers = (List) trunk_info.get("numbers");

        // The "packages" key must hold a list. Each map becomes one Package, appended in input
        // order to the initially empty packages list.
        List<Map<String, String>> packagesMap = (List<Map<String, String>>) trunk_info.get("packages");
        for (Map<String, String> packageMap:packagesMap) {
            Package mPackage = new Package(packageMap);
            this.packages.add(mPackage);
        }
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
     * This matches by id only and overloads rather than overrides Object.equals.
     */
    public boolean equals(String item) {
        return item.equals(this.id);
    }
}
