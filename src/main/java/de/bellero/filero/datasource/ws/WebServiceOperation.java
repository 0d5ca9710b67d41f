/*
 * Names the web service operations for call logs and error messages; the connections and
 * handleWebServiceException pass one in, and toString writes the constant's name exactly as
 * spelled here.
 */
package de.bellero.filero.datasource.ws;

/**
 * The web service operations, named in call logs and error messages.
 */
public enum WebServiceOperation
{
  AddDocument, DeleteRecord, ExactSearch, GetArchiveNodeIdPath, GetCatalog, GetChildrenAsIdClassNamePair,
  GetClassDefinition, GetFileroTranslation, GetGroup, GetGroupNames, GetGroups, GetRecordApiMetaInfo,
  GetRecordApiMetaInfos, GetReportingTemplates, GetStreamMetadata, GetSystemInformation, GetThumbnail, GetUser,
  GetUserNames, GetUserObjectDesc, GetUserObjectDescs, GetUsers, GlobalSearch, Login, MoveRecord, NewGroup,
  NewRecord, NewUser, OpenStream, OpenTextStream, RunReportPdf, SetGroup, SetRecordApi, SetRecordApiStructure,
  SetStream, SetTextStream, SetUser
}
