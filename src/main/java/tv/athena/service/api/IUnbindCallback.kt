package tv.athena.service.api

/** Passed to unbind. */
interface IUnbindCallback
