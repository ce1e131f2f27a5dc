package gameplay.casinomobile.w88app.data

/** The Remote Config domain lists, one per country that DomainChecker tells apart. */
data class DomainServiceConfig(
    val domains: List<String> = emptyList(),
    val domainsCN: List<String> = emptyList(),
    val domainsKR: List<String> = emptyList(),
    val domainsIN: List<String> = emptyList(),
    val domainsID: List<String> = emptyList(),
    val domainsVN: List<String> = emptyList(),
    val domainsMY: List<String> = emptyList(),
    val domainsTH: List<String> = emptyList(),
    val domainsKH: List<String> = emptyList(),
)
