package com.dorvarex.girgir.login

import com.dorvarex.girgir.commonresource.callback.IDataCallback

/** 文件上传到 CDN */
interface IUploadService {
    /** 把本地文件 [filePath] 以 [folder]/[fileName] 传到 CDN，callback 得到下载地址；[isImage] 说明是图片 */
    fun uploadFile(filePath: String, folder: String, fileName: String, callback: IDataCallback<String>, isImage: Boolean)
}
