/*
 * Defines, for every built-in entry template and every custom category, the ordered list of answer
 * fields a form asks for. Common questions are declared once as private values, and the same
 * instances are placed into many lists; one-off questions are created inline. Two lookup tables
 * hold the lists: one is keyed by template key and one by category name. Callers go only through
 * fields, which prefers the template list, then falls back to the category list and finally to the
 * catch-all sonstiges list. Every list here is non-empty, so fields never returns an empty list.
 */
package de.welranex.vorsorge

/**
 * The answer fields for each template and custom category.
 */
object EntryForms {
    /**
     * Shared question about where the paperwork is kept. It appears in most account and insurance
     * templates (for example konto-giro and vers-kranken) and in the custom konten and
     * versicherungen lists. Changing its key or label therefore changes all of them at once. It
     * passes no kind, so it takes whatever default AnswerField declares.
     */
    private val documents = AnswerField(
        "documents",
        "Aufbewahrungsort der Unterlagen",
    )
    /**
     * Uses the key policy_number, which vers-kranken, vers-haftpflicht, vers-kfz and custom
     * versicherungen share. vers-leben and vers-sterbegeld ask for contractNumber instead, so
     * those templates hold their number under the key contract_number rather than this one.
     */
    private val policyNumber = AnswerField(
        "policy_number",
        "Versicherungsnummer",
        AnswerKind.IDENTIFIER,
    )
    /**
     * Shared by vers-leben, vers-haftpflicht, vers-kfz and custom versicherungen. vers-kranken
     * asks its own fund question instead, and vers-sterbegeld uses provider.
     */
    private val insurer = AnswerField("insurer", "Versicherungsgesellschaft")
    /**
     * Shared by konto-spar, konto-abos, vers-sterbegeld and custom konten, so its single label has
     * to suit savings, subscription and provision entries alike.
     */
    private val provider = AnswerField("provider", "Anbieter")
    /**
     * Key contract_number, used by konto-abos, konto-schulden, vers-leben, vers-sterbegeld and
     * custom konten. konto-abos asks it next to a separate customer_number field, so the two keys
     * must stay distinct.
     */
    private val contractNumber = AnswerField(
        "contract_number",
        "Vertragsnummer",
        AnswerKind.IDENTIFIER,
    )
    /**
     * Shared by dok-testament, dok-vollmacht, dok-patient, wun-organ and custom dokumente. Where
     * copies also appears, original always comes directly before it.
     */
    private val original = AnswerField("original", "Aufbewahrungsort des Originals")
    /**
     * Declared MULTILINE. Every list that contains it also contains original immediately before
     * it.
     */
    private val copies = AnswerField("copies", "Wer hat eine Kopie?", AnswerKind.MULTILINE)
    /**
     * Shared by kon-notfall, kon-arzt, kon-berater, kon-vertraut and custom kontakte, and it is
     * the first field in each of those lists.
     */
    private val name = AnswerField("name", "Name")
    /**
     * Shared by all six kon- templates, wun-info and custom kontakte. In kon-tiere the vet's
     * number is not asked here but goes into the separate free-text vet field.
     */
    private val phone = AnswerField("phone", "Telefonnummer", AnswerKind.PHONE)
    /**
     * Shared by every kon- template except kon-tiere, and by konto-online, wun-info and custom
     * kontakte. Wherever phone is also present, email follows it directly; konto-online asks for
     * email without phone.
     */
    private val email = AnswerField("email", "E-Mail-Adresse", AnswerKind.EMAIL)
    /**
     * Catch-all free-text field, declared MULTILINE. Wherever it appears it is placed last, so it
     * is the final question of most template lists and of every custom list.
     */
    private val notes = AnswerField("notes", "Weitere Hinweise", AnswerKind.MULTILINE)

    /**
     * Holds thirty-one lists keyed by template keys with the prefixes konto-, vers-, dok-, kon-
     * and wun-. A key that is missing here does not fail; fields simply falls through to the
     * category lookup. mapOf keeps insertion order and listOf keeps the written order, so fields
     * are returned in exactly the sequence shown. The same key can carry different labels in
     * different lists. For example, access_location asks about Zugangsdaten in konto-giro but also
     * about Wiederherstellungshinweise in konto-online, and instructions, contact and location
     * vary the same way.
     */
    private val templates = mapOf(
        "konto-giro" to listOf(
            AnswerField("bank", "Name der Bank"),
            AnswerField("account_holder", "Kontoinhaber"),
            AnswerField("iban", "IBAN", AnswerKind.UPPERCASE_CODE),
            AnswerField("bic", "BIC", AnswerKind.UPPERCASE_CODE),
            AnswerField("online_login", "Anmeldename für Online-Banking", AnswerKind.IDENTIFIER),
            AnswerField(
                "online_password",
                "Passwort für Online-Banking",
                AnswerKind.SECRET,
            ),
            AnswerField(
                "access_location",
                "Wo sind die Zugangsdaten hinterlegt?",
            ),
            documents,
            notes,
        ),
        "konto-spar" to listOf(
            provider,
            AnswerField("product", "Art der Geldanlage"),
            AnswerField(
                "account_number",
                "Konto-, Depot- oder Vertragsnummer",
                AnswerKind.IDENTIFIER,
            ),
            AnswerField("maturity", "Laufzeit oder Fälligkeit"),
            documents,
            notes,
        ),
        "konto-karten" to listOf(
            AnswerField("card_type", "Kartenart"),
            AnswerField("issuer", "Aussteller"),
            AnswerField("holder", "Name auf der Karte"),
            AnswerField(
                "last_four",
                "Letzte vier Ziffern",
                AnswerKind.IDENTIFIER,
            ),
            AnswerField("location", "Aufbewahrungsort der Karte"),
            notes,
        ),
        "konto-online" to listOf(
            AnswerField("service", "Dienst oder Website"),
            AnswerField(
                "username",
                "Benutzername",
                AnswerKind.IDENTIFIER,
            ),
            email,
            AnswerField(
                "password",
                "Passwort für dieses Konto",
                AnswerKind.SECRET,
            ),
            AnswerField(
                "access_location",
                "Wo sind Zugangsdaten oder Wiederherstellungshinweise hinterlegt?",
            ),
            AnswerField(
                "instructions",
                "Was soll mit dem Konto geschehen?",
                AnswerKind.MULTILINE,
            ),
        ),
        "konto-abos" to listOf(
            provider,
            AnswerField("service", "Leistung oder Abo"),
            AnswerField(
                "customer_number",
                "Kundennummer",
                AnswerKind.IDENTIFIER,
            ),
            contractNumber,
            AnswerField("renewal", "Laufzeit oder Kündigungsfrist"),
            AnswerField(
                "instructions",
                "Was soll mit dem Vertrag geschehen?",
                AnswerKind.MULTILINE,
            ),
            documents,
        ),
        "konto-schulden" to listOf(
            AnswerField("creditor", "Gläubiger"),
            AnswerField("type", "Art des Kredits oder der Schuld"),
            contractNumber,
            AnswerField("balance", "Offener Betrag und Stand"),
            AnswerField("payment", "Rate und Fälligkeit"),
            documents,
            notes,
        ),
        "vers-kranken" to listOf(
            AnswerField("fund", "Krankenkasse oder Versicherer"),
            AnswerField("coverage", "Kranken- oder Pflegeversicherung"),
            policyNumber,
            AnswerField("insured", "Versicherte Person"),
            documents,
            notes,
        ),
        "vers-leben" to listOf(
            insurer,
            AnswerField("coverage", "Lebens-, Renten- oder Unfallversicherung"),
            contractNumber,
            AnswerField(
                "beneficiary",
                "Begünstigte laut Vertrag",
                AnswerKind.MULTILINE,
            ),
            documents,
            notes,
        ),
        "vers-haftpflicht" to listOf(
            insurer,
            AnswerField("coverage", "Haftpflicht-, Hausrat- oder Gebäudeversicherung"),
            policyNumber,
            AnswerField("insured_object", "Versicherte Person, Haushalt oder Gebäude"),
            documents,
            notes,
        ),
        "vers-kfz" to listOf(
            insurer,
            policyNumber,
            AnswerField(
                "number_plate",
                "Kennzeichen",
                AnswerKind.UPPERCASE_CODE,
            ),
            AnswerField("vehicle", "Marke und Modell"),
            AnswerField("vehicle_papers", "Aufbewahrungsort der Fahrzeugpapiere"),
            AnswerField(
                "keys",
                "Aufbewahrungsort der Fahrzeugschlüssel",
            ),
            notes,
        ),
        "vers-sterbegeld" to listOf(
            provider,
            AnswerField("provision_type", "Sterbegeldversicherung oder Bestattungsvorsorge"),
            contractNumber,
            AnswerField("contact", "Wer kann Auskunft geben?"),
            documents,
            notes,
        ),
        "dok-ausweis" to listOf(
            AnswerField("id_card", "Aufbewahrungsort des Personalausweises"),
            AnswerField("passport", "Aufbewahrungsort des Reisepasses"),
            AnswerField(
                "certificates",
                "Aufbewahrungsort der Geburts- und Heiratsurkunden",
                AnswerKind.MULTILINE,
            ),
            AnswerField("family_record", "Aufbewahrungsort des Familienstammbuchs"),
            notes,
        ),
        "dok-testament" to listOf(
            AnswerField("document_type", "Testament oder Erbvertrag"),
            original,
            AnswerField("custodian", "Wer verwahrt das Original?"),
            AnswerField(
                "file_reference",
                "Aktenzeichen der Verwahrstelle",
                AnswerKind.IDENTIFIER,
            ),
        ),
        "dok-vollmacht" to listOf(
            AnswerField("document_type", "Vorsorgevollmacht oder Betreuungsverfügung"),
            original,
            copies,
            AnswerField(
                "representative",
                "Bevollmächtigte oder gewünschte Betreuungsperson",
                AnswerKind.MULTILINE,
            ),
            notes,
        ),
        "dok-patient" to listOf(
            original,
            copies,
            AnswerField("date", "Datum der aktuellen Fassung"),
            AnswerField("contact", "Wer weiß von der Verfügung?"),
            notes,
        ),
        "dok-immobilie" to listOf(
            AnswerField(
                "property",
                "Objekt und Anschrift",
                AnswerKind.MULTILINE,
            ),
            AnswerField("deeds", "Aufbewahrungsort der Grundbuch- und Kaufunterlagen"),
            AnswerField("lease", "Aufbewahrungsort des Mietvertrags"),
            AnswerField("management", "Vermieter oder Hausverwaltung"),
            notes,
        ),
        "dok-rente" to listOf(
            AnswerField("pension", "Aufbewahrungsort der Rentenbescheide"),
            AnswerField("tax", "Aufbewahrungsort der Steuerunterlagen"),
            AnswerField("employment", "Aufbewahrungsort des Arbeitsvertrags"),
            AnswerField("contact", "Wer kann Auskunft geben?"),
            notes,
        ),
        "dok-schluessel" to listOf(
            AnswerField("keys", "Aufbewahrungsort der Ersatzschlüssel"),
            AnswerField("safe", "Standort von Tresor oder Schließfach"),
            AnswerField("access_people", "Wer darf darauf zugreifen?"),
            AnswerField("access_location", "Wo sind Zugangshinweise hinterlegt?"),
        ),
        "dok-digital" to listOf(
            AnswerField("device", "Gerät oder Datenträger"),
            AnswerField("location", "Aufbewahrungsort des Geräts"),
            AnswerField("access_location", "Wo sind die Zugangsdaten hinterlegt?"),
            AnswerField(
                "backups",
                "Wo liegen Fotos und Datensicherungen?",
                AnswerKind.MULTILINE,
            ),
            notes,
        ),
        "kon-notfall" to listOf(
            name,
            AnswerField("relationship", "Beziehung zu Ihnen"),
            phone,
            email,
            AnswerField("order", "Reihenfolge oder Zeiten für die Benachrichtigung"),
        ),
        "kon-arzt" to listOf(
            name,
            AnswerField("specialty", "Fachrichtung"),
            AnswerField("practice", "Praxis und Anschrift", AnswerKind.MULTILINE),
            phone,
            email,
            notes,
        ),
        "kon-berater" to listOf(
            name,
            AnswerField("role", "Art der Beratung"),
            AnswerField("office", "Kanzlei oder Unternehmen"),
            phone,
            email,
            AnswerField("file_reference", "Aktenzeichen", AnswerKind.IDENTIFIER),
            notes,
        ),
        "kon-arbeit" to listOf(
            AnswerField("organisation", "Arbeitgeber, Verein oder Gemeinde"),
            AnswerField("contact", "Ansprechperson"),
            phone,
            email,
            AnswerField("notification", "Wann soll die Stelle informiert werden?"),
        ),
        "kon-tiere" to listOf(
            AnswerField("animal_or_plant", "Tier oder Pflanze"),
            AnswerField("caregiver", "Wer übernimmt die Betreuung?"),
            phone,
            AnswerField("vet", "Tierarzt und Telefonnummer"),
            AnswerField(
                "care",
                "Fütterung, Pflege und Besonderheiten",
                AnswerKind.MULTILINE,
            ),
        ),
        "kon-vertraut" to listOf(
            name,
            phone,
            email,
            AnswerField("briefed", "Wann wurde die Person informiert?"),
            AnswerField(
                "instructions",
                "Welche Hinweise zur Mappe hat die Person?",
                AnswerKind.MULTILINE,
            ),
        ),
        "wun-bestattung" to listOf(
            AnswerField("method", "Bestattungsart"),
            AnswerField("location", "Bestattungsort"),
            AnswerField("undertaker", "Bestattungsunternehmen"),
            AnswerField("music", "Musik"),
            AnswerField("flowers", "Blumen oder Alternative"),
            notes,
        ),
        "wun-feier" to listOf(
            AnswerField("venue", "Ort der Trauerfeier"),
            AnswerField("guests", "Wer soll eingeladen werden?", AnswerKind.MULTILINE),
            AnswerField(
                "participation",
                "Wünsche zur Teilnahme",
                AnswerKind.MULTILINE,
            ),
            AnswerField(
                "ceremony",
                "Ablauf und besondere Wünsche",
                AnswerKind.MULTILINE,
            ),
        ),
        "wun-organ" to listOf(
            AnswerField(
                "declaration",
                "Welche Erklärung ist hinterlegt?",
            ),
            original,
            copies,
            AnswerField("contact", "Wer weiß von der Erklärung?"),
        ),
        "wun-pflege" to listOf(
            AnswerField("care_place", "Bevorzugter Pflegeort"),
            AnswerField(
                "support",
                "Gewünschte Unterstützung",
                AnswerKind.MULTILINE,
            ),
            AnswerField(
                "treatment",
                "Wünsche für Gespräche zur Behandlung",
                AnswerKind.MULTILINE,
            ),
            AnswerField("directive", "Aufbewahrungsort der Patientenverfügung"),
        ),
        "wun-info" to listOf(
            AnswerField("recipients", "Personen oder Gruppen", AnswerKind.MULTILINE),
            AnswerField("channel", "Erreichbarkeit oder bevorzugter Kontaktweg"),
            phone,
            email,
            AnswerField("message", "Was soll mitgeteilt werden?", AnswerKind.MULTILINE),
        ),
        "wun-worte" to listOf(
            AnswerField("recipient", "Für wen?"),
            AnswerField("message", "Persönliche Worte", AnswerKind.MULTILINE),
            AnswerField(
                "keepsakes",
                "Erinnerungsstücke und Aufbewahrungsort",
                AnswerKind.MULTILINE,
            ),
        ),
    )

    /**
     * Six fallback lists keyed by category name, consulted only when no template list matches.
     * Keys are compared exactly, so a category of "Konten" or "wünsche" misses and lands on
     * sonstiges. The sonstiges entry must stay, because fields reads it with getValue, which
     * throws NoSuchElementException when the key is absent.
     */
    private val custom = mapOf(
        "konten" to listOf(
            provider,
            AnswerField("product", "Kontoart oder Leistung"),
            contractNumber,
            documents,
            notes,
        ),
        "versicherungen" to listOf(
            insurer,
            AnswerField("coverage", "Versicherungsart"),
            policyNumber,
            documents,
            notes,
        ),
        "dokumente" to listOf(
            AnswerField("document_type", "Dokument oder Gegenstand"),
            original,
            copies,
            notes,
        ),
        "kontakte" to listOf(
            name,
            AnswerField("role", "Beziehung oder Zuständigkeit"),
            phone,
            email,
            notes,
        ),
        "wuensche" to listOf(
            AnswerField("wish", "Was wünschen Sie sich?", AnswerKind.MULTILINE),
            AnswerField("contact", "Wer soll davon wissen?"),
            notes,
        ),
        "sonstiges" to listOf(
            AnswerField(
                "description",
                "Was sollen Angehörige wissen?",
                AnswerKind.MULTILINE,
            ),
            AnswerField("location", "Aufbewahrungsort"),
            AnswerField("contact", "Ansprechperson"),
            notes,
        ),
    )

    /**
     * Chooses a list in three steps: first a non-null templateKey found in templates, then
     * custom[category], and finally the sonstiges list. For example, ("vers-kfz",
     * "versicherungen") gives the seven vehicle fields, and (null, "kontakte") gives five fields
     * starting with name. An unmatched template key with "kontakte" also gives those five, because
     * templates::get yields null. (null, "xyz") gives the four sonstiges fields. The category is
     * ignored whenever the template key matches.
     */
    fun fields(templateKey: String?, category: String): List<AnswerField> =
        templateKey?.let(templates::get) ?: custom[category] ?: custom.getValue("sonstiges")
}
