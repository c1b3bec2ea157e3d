package com.zallaro.remote.remote

private class RemoteProjectItemContentType(
    private val items: List<RemoteProjectUi>
) : (Int) -> Any? {
    /**
     * Null gives every project row the same content type.
     */
    override fun invoke(index: Int): Any? {
        // Touches the item for the index; no content type is used.
        items[index]
        return null
    }
}
