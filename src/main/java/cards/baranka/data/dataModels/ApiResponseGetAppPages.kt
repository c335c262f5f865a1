/*
 * Models the reply listing app pages: response wraps a pages list, and each page has a type, a
 * title and optional url data.
 */
package cards.baranka.data.dataModels

class ApiResponseGetAppPages : ApiResponse() {
    var response: Pages? = null

    data class Pages(
            var pages: List<Page>?
    )
    data class Page(
            var type: String?,
            var title: String?,
            var data: Data?
    )

    data class Data(
            var url: String?,
            var referUrl: String?
    )

}
