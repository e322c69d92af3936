/*
 * Holds the fixed catalogue of guided topics and two lookups into it. Each Template gets a key, a
 * category id, a title, a hint text and a boolean flag, in that order. Vault matches saved entries
 * to these templates by key and counts progress over this list, both overall and per category.
 * Changing or removing a key therefore cuts already saved entries off from their template: they
 * stop counting as done, and they do not show up as custom topics either.
 */
package de.welranex.vorsorge

/**
 * Vorgefertigte Vorsorge-Themen, gruppiert nach Bereich: was geregelt ist,
 * wo etwas liegt und wer informiert werden muss.
 */
object Templates {

    /**
     * The list holds 31 templates in five categories (6 konten, 5 versicherungen, 8 dokumente, 6
     * kontakte, 6 wuensche), and none of them is in "sonstiges". Keys are unique, and each key
     * prefix matches its group. The list order is the order that forCategory returns, and
     * Vault.progress uses the size as its total, so adding a template raises the denominator for
     * every saved vault.
     */
    val all = listOf(
        // Geldkonten & Kredite
        Template("konto-giro", "konten", "Girokonten",
            "Bank, Kontoart, wo liegen Unterlagen. Nicht das Passwort eintragen, sondern wo es zu finden ist.", true),
        Template("konto-spar", "konten", "Sparkonten, Depots, Bausparverträge",
            "Anbieter und Ort der Unterlagen.", false),
        Template("konto-karten", "konten", "Bank-, Kredit- und Kundenkarten",
            "Welche Karten gibt es, wo werden sie aufbewahrt.", false),
        Template("konto-online", "konten", "E-Mail und wichtige Online-Konten",
            "Anbieter und Benutzername, aber nicht das Passwort. Wo finden Angehörige den Zugang (zum Beispiel Passwort-Manager)?", false),
        Template("konto-abos", "konten", "Laufende Verträge und Abos",
            "Handy, Internet, Strom, Streaming, Zeitung, Vereine: was soll gekündigt werden?", false),
        Template("konto-schulden", "konten", "Kredite und Schulden",
            "Gläubiger und Ort der Verträge.", false),

        // Versicherungen
        Template("vers-kranken", "versicherungen", "Kranken- und Pflegeversicherung",
            "Gesellschaft, Versichertennummer, Ort der Unterlagen.", false),
        Template("vers-leben", "versicherungen", "Lebens-, Renten- und Unfallversicherung",
            "Gesellschaft, Vertragsnummer, Begünstigte laut Vertrag.", false),
        Template("vers-haftpflicht", "versicherungen", "Haftpflicht, Hausrat, Gebäude",
            "Gesellschaft und Vertragsnummer.", false),
        Template("vers-kfz", "versicherungen", "Auto und Fahrzeuge",
            "Versicherung, Fahrzeugpapiere, Schlüssel.", false),
        Template("vers-sterbegeld", "versicherungen", "Sterbegeld und Bestattungsvorsorge",
            "Anbieter und Vertragsnummer.", false),

        // Dokumente & Unterlagen
        Template("dok-ausweis", "dokumente", "Ausweis, Pass, Urkunden",
            "Wo liegen Personalausweis, Reisepass, Geburts- und Heiratsurkunde, Familienstammbuch?", true),
        Template("dok-testament", "dokumente", "Testament oder Erbvertrag",
            "Nur der Aufbewahrungsort (zum Beispiel zu Hause, Notar, Amtsgericht). Keine Beratung.", false),
        Template("dok-vollmacht", "dokumente", "Vorsorgevollmacht und Betreuungsverfügung",
            "Wo liegt das Original, wer hat eine Kopie, wer ist bevollmächtigt?", true),
        Template("dok-patient", "dokumente", "Patientenverfügung",
            "Ort des Originals, wer hat eine Kopie.", false),
        Template("dok-immobilie", "dokumente", "Haus, Wohnung, Miete",
            "Grundbuch, Kauf- oder Mietvertrag, Hausverwaltung.", false),
        Template("dok-rente", "dokumente", "Rente, Steuer, Arbeit",
            "Rentenbescheide, Steuerunterlagen, Arbeitsvertrag.", false),
        Template("dok-schluessel", "dokumente", "Schlüssel, Tresor, Schließfach",
            "Wo sind Ersatzschlüssel, wo ist der Tresor oder das Bankschließfach, wer hat Zugang?", false),
        Template("dok-digital", "dokumente", "Handy, Computer und digitale Daten",
            "Wo sind die Geräte, wie kommen Angehörige hinein (zum Beispiel Zettel im Tresor), wo liegen Fotos und Datensicherungen?", false),

        // Kontaktliste
        Template("kon-notfall", "kontakte", "Notfallkontakte",
            "Wen soll man zuerst benachrichtigen? Name und Telefonnummer.", true),
        Template("kon-arzt", "kontakte", "Hausarzt und Fachärzte", "Namen und Telefonnummern.", false),
        Template("kon-berater", "kontakte", "Bank-, Steuer- und Rechtsberater, Notar",
            "Namen und Telefonnummern.", false),
        Template("kon-arbeit", "kontakte", "Arbeitgeber, Vereine, Gemeinde",
            "Wer muss informiert werden?", false),
        Template("kon-tiere", "kontakte", "Haustiere und Pflanzen",
            "Wer kümmert sich, Tierarzt, Futter, Besonderheiten.", false),
        Template("kon-vertraut", "kontakte", "Vertrauensperson",
            "Wer kennt diese Mappe und weiß, wie man sie öffnet?", true),

        // Wünsche
        Template("wun-bestattung", "wuensche", "Bestattung", "Art, Ort, Bestatter, Musik, Blumen.", false),
        Template("wun-feier", "wuensche", "Trauerfeier und Gäste",
            "Wer soll eingeladen werden, wer nicht, besondere Wünsche.", false),
        Template("wun-organ", "wuensche", "Organspende",
            "Gibt es einen Organspendeausweis oder eine Erklärung, wo liegt sie?", false),
        Template("wun-pflege", "wuensche", "Wünsche zu Pflege und Behandlung",
            "Zum Beispiel zu Hause pflegen lassen. Verbindlich ist nur eine Patientenverfügung.", false),
        Template("wun-info", "wuensche", "Wen soll man benachrichtigen?",
            "Freunde, Bekannte, frühere Kollegen.", false),
        Template("wun-worte", "wuensche", "Persönliche Worte und Erinnerungsstücke",
            "Was möchten Sie Ihren Angehörigen sagen? Gibt es Stücke mit besonderer Bedeutung?", false)
    )

    /**
     * This does a linear search and returns null for an unknown key. If a key were ever listed
     * twice, only the first template could be found.
     */
    fun byKey(key: String): Template? = all.firstOrNull { it.key == key }

    /**
     * The result keeps the catalogue order. An unknown category, including "sonstiges", gives an
     * empty list, and Vault.areaProgress would count such a category as fully done, because all on
     * an empty list is true.
     */
    fun forCategory(cat: String): List<Template> = all.filter { it.category == cat }
}
