package wallet

/** The user's currency accounts (type 76 diamonds/coins, 77 gold) and the account's expand JSON. */
data class UserAccountInfo(val accounts: List<Account>?, val expand: String?) {
    data class Account(val type: Int, val amount: Long)
}
