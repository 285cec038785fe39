// Stand-in for the certify SDK's JS bridge (not available): the result a web page's call gets, its code and data.
package com.yy.certify.js

class ResultData<T>(var code: Int) {
    var data: T? = null
}
