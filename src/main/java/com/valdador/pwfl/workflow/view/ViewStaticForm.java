/*
 * Defines the fixed, ordered search form elements every view carries ahead of its process
 * variables. Each element has an id, a position, a translated label and a value type; three of
 * them use a LISTBOX control with an empty options map. The static block builds them once at class
 * load into a map keyed by id in position order. The evaluator uses that map both to seed each
 * search form and to resolve element types.
 */
package com.valdador.pwfl.workflow.view;

import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.translation.LocalizedString;
import com.valdador.pwfl.translation.Translator;
import com.valdador.pwfl.translation.Translators;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

public class ViewStaticForm {

    /**
     * Labels are resolved through this class's own translator.
     */
    private static Translator translator = Translators.get(ViewStaticForm.class);

    /**
     * Built once in the static block; getElements hands the same instance to every caller.
     */
    private static Map<String, ViewFormElement> elements;

    static {
        List<ViewFormElement> predefined = new ArrayList<>();
        predefined.add(new ViewFormElement("processType", 0, name("Typ_procesu"), Types.STRING, "LISTBOX", new LinkedHashMap<>()));
        predefined.add(new ViewFormElement("procName", 1, name("Nazwa_procesu"), Types.STRING, null, null));
        predefined.add(new ViewFormElement("procDescr", 2, name("Opis_procesu"), Types.STRING, null, null));
        predefined.add(new ViewFormElement("procInitiator", 3, name("Inicjator"), Types.STRING, null, null));
        predefined.add(new ViewFormElement("procStateSelect", 4, name("Status_procesu"), Types.STRING, "LISTBOX", new LinkedHashMap<>()));
        predefined.add(new ViewFormElement("realizationPercent", 5, name("Procent_realizacji"), Types.STRING, null, null));
        // The process start and the task start share one label key and differ only by id, as do
        // procFinish and taskFinish.
        predefined.add(new ViewFormElement("procStart", 6, name("Data_rozpoczecia"), Types.DATETIME, null, null));
        predefined.add(new ViewFormElement("procFinish", 7, name("Data_zakonczenia"), Types.DATETIME, null, null));
        predefined.add(new ViewFormElement("processDeadline", 8, name("Przekroczenie_terminu_w_dn"), Types.INTEGER, null, null));
        predefined.add(new ViewFormElement("taskName", 9, name("Nazwa_zadania"), Types.STRING, null, null));
        predefined.add(new ViewFormElement("taskStateSelect", 10, name("Status_zadania"), Types.STRING, "LISTBOX", new LinkedHashMap<>()));
        predefined.add(new ViewFormElement("taskUser", 11, name("Wykonawca"), Types.STRING, null, null));
        predefined.add(new ViewFormElement("taskStart", 12, name("Data_rozpoczecia"), Types.DATETIME, null, null));
        predefined.add(new ViewFormElement("taskFinish", 13, name("Data_zakonczenia"), Types.DATETIME, null, null));
        predefined.add(new ViewFormElement("taskDeadline", 14, name("Przekroczenie_terminu_zadania_w_dn"), Types.INTEGER, null, null));
        predefined.add(new ViewFormElement("onlyActiveTask", 15, name("Tylko_zadania_do_wykonania"), Types.BOOLEAN, null, null));
        predefined.add(new ViewFormElement("onlyLoggedUserTask", 16, name("Tylko_moje_zadania"), Types.BOOLEAN, null, null));
        // The evaluator reads this element's value to decide which process's variables join the
        // form.
        predefined.add(new ViewFormElement("procDefId", 17, name("n_a"), Types.STRING, null, null));
        predefined.add(new ViewFormElement("taskDeadlineName", 18, name("Nazwa_terminu_ostatecznego"), Types.STRING, null, null));
        predefined.add(new ViewFormElement("resultsInOneRow", 19, name("Wyswietl_wyniki_zmiennych__tabelarycznych_w_jednym_wierszu"), Types.BOOLEAN, null, null));

        // All twenty ids are distinct, so the merge function never runs. LinkedHashMap keeps the
        // positions 0 to 19 in order.
        elements = predefined.stream()
                .collect(Collectors.toMap(
                        ViewFormElement::getId,
                        Function.identity(),
                        (oldValue, newValue) -> newValue,
                        LinkedHashMap::new
                ));
    }

    /**
     * Wraps a key with this class's translator and an empty argument array.
     */
    private static LocalizedString name(String key) {
        return new LocalizedString(key, translator, new Object[0]);
    }

    public static Map<String, ViewFormElement> getElements() {
        return elements;
    }
}
